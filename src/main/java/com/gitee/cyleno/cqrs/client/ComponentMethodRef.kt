/*
 * Typed handles for calling a component method with zero to five arguments. A client's method
 * overload picks the variant whose invoke matches the referenced function's remaining parameters.
 * Every call answers at once with a Vert.x Future that completes when the method has run.
 */
package com.gitee.cyleno.cqrs.client

import io.vertx.core.Future

/** A component's method taking no argument; [invoke] calls it on the component. */
interface ComponentMethodRef<R> {
    fun invoke(): Future<R>
}

interface ComponentMethodRef1<A1, R> {
    fun invoke(a1: A1): Future<R>
}

interface ComponentMethodRef2<A1, A2, R> {
    fun invoke(a1: A1, a2: A2): Future<R>
}

interface ComponentMethodRef3<A1, A2, A3, R> {
    fun invoke(a1: A1, a2: A2, a3: A3): Future<R>
}

interface ComponentMethodRef4<A1, A2, A3, A4, R> {
    fun invoke(a1: A1, a2: A2, a3: A3, a4: A4): Future<R>
}

interface ComponentMethodRef5<A1, A2, A3, A4, A5, R> {
    fun invoke(a1: A1, a2: A2, a3: A3, a4: A4, a5: A5): Future<R>
}
