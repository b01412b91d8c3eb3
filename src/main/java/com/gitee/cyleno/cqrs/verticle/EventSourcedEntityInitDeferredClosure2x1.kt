package com.gitee.cyleno.cqrs.verticle

import kotlinx.coroutines.CoroutineScope

// Initializes the entity: loads the empty state, then runs the start hooks.
internal class EventSourcedEntityInitDeferredClosure2x1(
    private val entity: EventSourcedEntity
) : suspend CoroutineScope.() -> EventSourcedEntity {
    override suspend fun invoke(scope: CoroutineScope): EventSourcedEntity {
        entity._currentState = entity.emptyState()
        entity.start()
        entity.startInternal()
        return entity
    }
}
