/*
 * Holds one state change, recording the component that produced it, its new and prior state, and,
 * for event-sourced entities, the event. Instances come only from the three internal extension
 * factories below.
 */
package com.gitee.cyleno.cqrs.consumer

import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import com.gitee.cyleno.cqrs.verticle.KeyValueEntity
import com.gitee.cyleno.cqrs.workflow.Workflow

class MessageEnvelope<S, E> private constructor(
    internal val source: Any,
    val current: S,
    val previous: S?,
    val event: E?,
) {
    companion object {
        /**
         * Arguments arrive as current, event, previous but are passed to the constructor as
         * current, previous, event.
         */
        internal fun <S, E> EventSourcedEntity<S, E>.domainEvent(
            current: S, event: E?, previous: S?,
        ) = MessageEnvelope(this, current, previous, event)

        internal fun <S> KeyValueEntity<S>.domainEvent(
            current: S, previous: S?
        ) = MessageEnvelope(this, current, previous, null)

        /**
         * Unlike the other factories, current may be null here.
         */
        internal fun <S : Any> Workflow<S>.domainEvent(
            current: S?, previous: S?
        ) = MessageEnvelope(this, current, previous, null)
    }
}
