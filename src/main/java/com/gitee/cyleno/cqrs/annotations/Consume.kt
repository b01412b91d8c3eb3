/*
 * Three class-level annotations, one per component kind. The KClass bound on each value keeps a
 * consumer from naming a component of the wrong kind.
 */
package com.gitee.cyleno.cqrs.annotations

import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import com.gitee.cyleno.cqrs.verticle.KeyValueEntity
import com.gitee.cyleno.cqrs.workflow.Workflow
import kotlin.reflect.KClass

/** Names the one component type whose domain events a `Consumer` receives. */
object Consume {
    /**
     * The test consumer CounterRecorder carries this annotation and receives only envelopes whose
     * source is a Counter.
     */
    @Target(AnnotationTarget.CLASS)
    annotation class FromEventSourcedEntity(val value: KClass<out EventSourcedEntity<*, *>>)

    @Target(AnnotationTarget.CLASS)
    annotation class FromKeyValueEntity(val value: KClass<out KeyValueEntity<*>>)

    @Target(AnnotationTarget.CLASS)
    annotation class FromWorkflow(val value: KClass<out Workflow<*>>)
}
