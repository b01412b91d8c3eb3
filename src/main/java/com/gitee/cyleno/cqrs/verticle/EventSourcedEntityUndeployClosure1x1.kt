package com.gitee.cyleno.cqrs.verticle

import kotlinx.coroutines.CoroutineScope

internal class EventSourcedEntityUndeployClosure1x1(
    private val entity: EventSourcedEntity
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entity.stop()
    }
}
