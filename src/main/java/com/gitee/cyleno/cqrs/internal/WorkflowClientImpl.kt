/*
 * Resolves a workflow reference to a deployed verticle, deploying it on first use. WORKFLOWS,
 * keyed by receiver class and workflow id, holds one Future per live workflow. Every method
 * overload goes through createRef, which pairs that Future with the method reference in a
 * ComponentMethodRefImpl. Calls made while a deploy is still running share its Future and wait on
 * it.
 */
package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.ENTITY_ID_KEY
import com.gitee.cyleno.cqrs.client.ComponentMethodRef
import com.gitee.cyleno.cqrs.client.ComponentMethodRef1
import com.gitee.cyleno.cqrs.client.ComponentMethodRef2
import com.gitee.cyleno.cqrs.client.ComponentMethodRef3
import com.gitee.cyleno.cqrs.client.ComponentMethodRef4
import com.gitee.cyleno.cqrs.client.ComponentMethodRef5
import com.gitee.cyleno.cqrs.client.WorkflowClient
import com.gitee.cyleno.cqrs.workflow.Workflow
import com.gitee.cyleno.guice.Jguice
import io.vertx.core.DeploymentOptions
import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KFunction
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3
import kotlin.reflect.KFunction4
import kotlin.reflect.KFunction5
import kotlin.reflect.KFunction6

// The deployed workflows, until they end, are deleted or fail to deploy.
internal val WORKFLOWS = ConcurrentHashMap<WorkflowKey, Future<Workflow<*>>>()

internal class WorkflowClientImpl(private val vertx: Vertx, private val workflowId: String) : WorkflowClient {
    private fun createRef(methodRef: KFunction<*>): ComponentMethodRefImpl {
        // The receiver class comes from the reference's first parameter. Two workflow classes with
        // the same id therefore get separate keys and separate verticles.
        val clazz = RefKit.targetClass(methodRef) as Class<out Workflow<*>>
        val key = WorkflowKey(clazz, workflowId)
        // computeIfAbsent runs the factory at most once per absent key, so concurrent first calls
        // start a single deploy. The factory only starts the deploy and returns its Future without
        // waiting.
        val future = WORKFLOWS.computeIfAbsent(key) {
            val workflow: Workflow<*> = Jguice.getInstance(clazz)
            // The workflow id reaches the verticle through its deployment config under
            // ENTITY_ID_KEY.
            val options = DeploymentOptions().setConfig(JsonObject().put(ENTITY_ID_KEY, workflowId))
            // map replaces the deployment id with the workflow instance, which
            // ComponentMethodRefImpl needs as the method's receiver.
            vertx.deployVerticle(workflow, options).map { workflow }
        }
        // a failed deploy is forgotten, so that the next call deploys the workflow anew
        future.onFailure { WORKFLOWS.remove(key, future) }
        return ComponentMethodRefImpl(future, methodRef)
    }

    // These unchecked casts hold because ComponentMethodRefImpl implements all six ref interfaces
    // over Any?.
    override fun <T : Workflow<*>, R> method(methodRef: KFunction1<T, R>) =
        createRef(methodRef) as ComponentMethodRef<R>

    override fun <T : Workflow<*>, A1, R> method(methodRef: KFunction2<T, A1, R>) =
        createRef(methodRef) as ComponentMethodRef1<A1, R>

    override fun <T : Workflow<*>, A1, A2, R> method(methodRef: KFunction3<T, A1, A2, R>) =
        createRef(methodRef) as ComponentMethodRef2<A1, A2, R>

    override fun <T : Workflow<*>, A1, A2, A3, R> method(methodRef: KFunction4<T, A1, A2, A3, R>) =
        createRef(methodRef) as ComponentMethodRef3<A1, A2, A3, R>

    override fun <T : Workflow<*>, A1, A2, A3, A4, R> method(methodRef: KFunction5<T, A1, A2, A3, A4, R>) =
        createRef(methodRef) as ComponentMethodRef4<A1, A2, A3, A4, R>

    override fun <T : Workflow<*>, A1, A2, A3, A4, A5, R> method(methodRef: KFunction6<T, A1, A2, A3, A4, A5, R>) =
        createRef(methodRef) as ComponentMethodRef5<A1, A2, A3, A4, A5, R>
}
