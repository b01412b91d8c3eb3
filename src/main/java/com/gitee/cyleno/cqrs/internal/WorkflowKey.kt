package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.workflow.Workflow

/**
 * The class is part of the key: a subclass with the same id is a separate workflow.
 */
internal data class WorkflowKey(val clazz: Class<out Workflow<*>>, val workflowId: String) {
    companion object {
        /** Forgets the workflow and undeploys its verticle: the next call with its id starts a fresh one. */
        fun invalidate(workflow: Workflow<*>) {
            WORKFLOWS.remove(WorkflowKey(workflow.javaClass, workflow.workflowId))
            workflow.vertx.undeploy(workflow.vertxContext.deploymentID())
        }
    }
}
