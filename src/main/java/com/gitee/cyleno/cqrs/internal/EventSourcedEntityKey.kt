/*
 * Identifies a cached event-sourced entity by its concrete class and id, and provides three ways
 * to evict the matching CACHE entry.
 */
package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import java.io.Serializable

/**
 * As a data class, equality covers both fields, so a newly built key matches the stored one.
 */
internal data class EventSourcedEntityKey(val clazz: Class<out EventSourcedEntity<*, *>>, val entityId: String) :
    Serializable {
    companion object {
        fun <T : EventSourcedEntity<*, *>> T.invalidate() {
            invalidate(javaClass, entityId)
        }

        inline fun <reified T : EventSourcedEntity<*, *>> invalidate(entityId: String) {
            invalidate(T::class.java, entityId)
        }

        fun invalidate(clazz: Class<out EventSourcedEntity<*, *>>, entityId: String) {
            CACHE.invalidate(EventSourcedEntityKey(clazz, entityId))
        }
    }
}
