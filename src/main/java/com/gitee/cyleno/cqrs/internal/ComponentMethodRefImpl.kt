package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.client.ComponentMethodRef
import com.gitee.cyleno.cqrs.client.ComponentMethodRef1
import com.gitee.cyleno.cqrs.client.ComponentMethodRef2
import com.gitee.cyleno.cqrs.client.ComponentMethodRef3
import com.gitee.cyleno.cqrs.client.ComponentMethodRef4
import com.gitee.cyleno.cqrs.client.ComponentMethodRef5
import com.gitee.cyleno.cqrs.workflow.Workflow
import io.vertx.core.Future
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.kotlin.coroutines.dispatcher
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KFunction
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.withContext

/**
 * Calls [methodRef] on the component that [future] brings, once it is ready; a workflow's on its context.
 * The result completes with what the method returned, or fails with what it threw.
 */
internal class ComponentMethodRefImpl(
    private val future: Future<*>,
    private val methodRef: KFunction<*>,
) : ComponentMethodRef<Any?>,
    ComponentMethodRef1<Any?, Any?>,
    ComponentMethodRef2<Any?, Any?, Any?>,
    ComponentMethodRef3<Any?, Any?, Any?, Any?>,
    ComponentMethodRef4<Any?, Any?, Any?, Any?, Any?>,
    ComponentMethodRef5<Any?, Any?, Any?, Any?, Any?, Any?> {
    /**
     * mono runs the body as a coroutine so it can suspend. If the method returns null, the Mono is
     * empty and the future completes with null.
     */
    private fun call(vararg args: Any?): Future<Any?> = Future.fromCompletionStage(mono {
        // Waits for the component to deploy; a failed deploy fails this call with the same cause.
        val instance = future.coAwait()
        // a workflow's methods run on its own context, one at a time, as its effects do
        withContext((instance as? Workflow<*>)?.vertxContext?.dispatcher() ?: EmptyCoroutineContext) {
            try {
                // Reflection wraps whatever the method throws, and unwrapping it hands callers the
                // original exception, such as the IllegalStateException from a check.
                methodRef.call(instance, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }.toFuture())

    /**
     * One instance serves every arity; the clients cast it to the interface that matches the
     * reference.
     */
    override fun invoke() = call()

    override fun invoke(a1: Any?) = call(a1)

    override fun invoke(a1: Any?, a2: Any?) = call(a1, a2)

    override fun invoke(a1: Any?, a2: Any?, a3: Any?) = call(a1, a2, a3)

    override fun invoke(a1: Any?, a2: Any?, a3: Any?, a4: Any?) = call(a1, a2, a3, a4)

    override fun invoke(a1: Any?, a2: Any?, a3: Any?, a4: Any?, a5: Any?) = call(a1, a2, a3, a4, a5)
}
