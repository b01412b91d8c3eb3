/*
 * Turns a method reference on an event-sourced entity class into a callable handle. Each overload
 * takes a KFunction of one to six parameters, where the first is the entity receiver. It returns
 * the ComponentMethodRef variant that takes the remaining arguments. T is inferred from the
 * reference, so one client serves any entity class with that id.
 */
package com.gitee.cyleno.cqrs.client

import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3
import kotlin.reflect.KFunction4
import kotlin.reflect.KFunction5
import kotlin.reflect.KFunction6

/** Calls the methods of the event-sourced entity with one id. */
interface EventSourcedEntityClient {
    fun <T : EventSourcedEntity<*, *>, R> method(methodRef: KFunction1<T, R>): ComponentMethodRef<R>

    /**
     * Counter::add is a KFunction2 because of its list argument. Its result type R is the Deferred
     * that add returns, so callers coAwait the Future and then await the Deferred.
     */
    fun <T : EventSourcedEntity<*, *>, A1, R> method(methodRef: KFunction2<T, A1, R>): ComponentMethodRef1<A1, R>

    fun <T : EventSourcedEntity<*, *>, A1, A2, R> method(methodRef: KFunction3<T, A1, A2, R>): ComponentMethodRef2<A1, A2, R>

    fun <T : EventSourcedEntity<*, *>, A1, A2, A3, R> method(methodRef: KFunction4<T, A1, A2, A3, R>): ComponentMethodRef3<A1, A2, A3, R>

    fun <T : EventSourcedEntity<*, *>, A1, A2, A3, A4, R> method(methodRef: KFunction5<T, A1, A2, A3, A4, R>): ComponentMethodRef4<A1, A2, A3, A4, R>

    fun <T : EventSourcedEntity<*, *>, A1, A2, A3, A4, A5, R> method(methodRef: KFunction6<T, A1, A2, A3, A4, A5, R>): ComponentMethodRef5<A1, A2, A3, A4, A5, R>
}
