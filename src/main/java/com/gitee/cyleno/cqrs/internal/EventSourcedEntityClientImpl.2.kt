package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import com.gitee.cyleno.guice.Jguice
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import java.util.concurrent.TimeUnit

// Evicted entities are undeployed with the removal cause.
internal val CACHE: LoadingCache<EventSourcedEntityKey, EventSourcedEntity<*, *>> = Caffeine.newBuilder()
    .maximumSize(100_000)
    .expireAfterAccess(1, TimeUnit.HOURS)
    .removalListener<EventSourcedEntityKey, EventSourcedEntity<*, *>> { _, v, c -> v?.undeploy(c) }
    .build<EventSourcedEntityKey, EventSourcedEntity<*, *>> { key ->
        val instance = Jguice.getInstance(key.clazz) as EventSourcedEntity<*, *>
        instance.entityId = key.entityId
        instance
    }
