/*
 * Builds callable references to methods of key-value entities for one entity id. Every `method`
 * overload delegates to `createRef` and casts the result to the reference type for its arity.
 * `createRef` finds the entity class from the function reference and gets an instance from Jguice.
 * It then assigns this client's id and turns the instance's `initDeferred` into a Vert.x Future.
 * That future is paired with the method reference, so callers get a handle tied to the entity's
 * initialization.
 */
package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.client.ComponentMethodRef
import com.gitee.cyleno.cqrs.client.ComponentMethodRef1
import com.gitee.cyleno.cqrs.client.ComponentMethodRef2
import com.gitee.cyleno.cqrs.client.ComponentMethodRef3
import com.gitee.cyleno.cqrs.client.ComponentMethodRef4
import com.gitee.cyleno.cqrs.client.ComponentMethodRef5
import com.gitee.cyleno.cqrs.client.KeyValueEntityClient
import com.gitee.cyleno.cqrs.verticle.KeyValueEntity
import com.gitee.cyleno.guice.Jguice
import io.vertx.core.Future
import io.vertx.core.Vertx
import kotlin.reflect.KFunction
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3
import kotlin.reflect.KFunction4
import kotlin.reflect.KFunction5
import kotlin.reflect.KFunction6
import kotlinx.coroutines.reactor.mono

class KeyValueEntityClientImpl(private val vertx: Vertx, private val entityId: String) : KeyValueEntityClient {
    /**
     * Returns `Any` because one builder serves all six arities, and each caller casts the result
     * to its own interface.
     */
    private fun createRef(methodRef: KFunction<*>): Any {
        val clazz = RefKit.targetClass(methodRef) as Class<out KeyValueEntity<*>>
        val instance = Jguice.getInstance(clazz)
        // The id is set on the fresh instance before its deferred is read and wrapped.
        instance.entityId = entityId
        val deferred = instance.initDeferred
        // `mono` runs a coroutine awaiting the deferred, and `toFuture` subscribes and yields a
        // CompletableFuture. Vert.x adapts that future, so the Future completes with the
        // deferred's value or fails with its exception.
        val future = Future.fromCompletionStage(mono { deferred.await() }.toFuture())
        return ComponentMethodRefImpl(future, methodRef)
    }

    /**
     * The function arity counts the receiver, so `KFunction1` means no arguments and
     * `KFunction3<T, A1, A2, R>` maps to a two-argument `ComponentMethodRef2`.
     */
    override fun <T : KeyValueEntity<*>, R> method(methodRef: KFunction1<T, R>): ComponentMethodRef<R> {
        return createRef(methodRef) as ComponentMethodRef<R>
    }

    override fun <T : KeyValueEntity<*>, A1, R> method(methodRef: KFunction2<T, A1, R>): ComponentMethodRef1<A1, R> {
        return createRef(methodRef) as ComponentMethodRef1<A1, R>
    }

    override fun <T : KeyValueEntity<*>, A1, A2, R> method(methodRef: KFunction3<T, A1, A2, R>): ComponentMethodRef2<A1, A2, R> {
        return createRef(methodRef) as ComponentMethodRef2<A1, A2, R>
    }

    override fun <T : KeyValueEntity<*>, A1, A2, A3, R> method(methodRef: KFunction4<T, A1, A2, A3, R>): ComponentMethodRef3<A1, A2, A3, R> {
        return createRef(methodRef) as ComponentMethodRef3<A1, A2, A3, R>
    }

    override fun <T : KeyValueEntity<*>, A1, A2, A3, A4, R> method(methodRef: KFunction5<T, A1, A2, A3, A4, R>): ComponentMethodRef4<A1, A2, A3, A4, R> {
        return createRef(methodRef) as ComponentMethodRef4<A1, A2, A3, A4, R>
    }

    /**
     * This is the largest overload: a receiver plus five arguments.
     */
    override fun <T : KeyValueEntity<*>, A1, A2, A3, A4, A5, R> method(methodRef: KFunction6<T, A1, A2, A3, A4, A5, R>): ComponentMethodRef5<A1, A2, A3, A4, A5, R> {
        return createRef(methodRef) as ComponentMethodRef5<A1, A2, A3, A4, A5, R>
    }

}
