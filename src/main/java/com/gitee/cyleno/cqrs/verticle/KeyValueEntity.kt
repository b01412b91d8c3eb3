/*
 * Base class for an entity whose state is cached in memory and written through a subclass persist
 * step. The first access to initDeferred loads emptyState on a shared IO scope. updateState
 * persists, caches, then publishes a domain event. undeploy runs stop at most once.
 */
package com.gitee.cyleno.cqrs.verticle

import cn.hutool.log.Log

import com.gitee.cyleno.cqrs.DomainEventKit
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope.Companion.domainEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class KeyValueEntity<S> {
    protected open val log: Log by lazy { Log.get(javaClass) }

    lateinit var entityId: String
        internal set

    @Volatile
    internal var _currentState: S? = null

    protected fun currentStateOrNull(): S? = _currentState

    /**
     * Throws IllegalArgumentException naming class and id if no state is cached, e.g. before init
     * finishes or when emptyState returned null.
     */
    protected fun currentState(): S = requireNotNull(currentStateOrNull()) {
        "${javaClass.simpleName}[${entityId}]: State"
    }

    protected open suspend fun emptyState(): S? = null

    protected abstract suspend fun persist(entity: S)

    protected suspend fun updateState(entity: S): S {
        val previous = currentStateOrNull()
        // Persisting first means a failed write leaves the cached state unchanged and publishes no
        // event.
        persist(entity)
        _currentState = entity
        return currentState().also {
            DomainEventKit.publishEffect(domainEvent(it, previous))
        }
    }

    protected open suspend fun start() {
    }

    protected open suspend fun stop() {
    }

    // Started on first access: loads the empty state into the entity.
    internal val initDeferred: Deferred<KeyValueEntity<S>> by lazy {
        SCOPE.async {
            _currentState = emptyState()
            this@KeyValueEntity
        }
    }

    private var undeployJob: Job? = null

    @Synchronized
    internal fun undeploy() {
        // Set under the lock, so repeated calls launch stop only once.
        if (undeployJob != null) return
        undeployJob = SCOPE.launch {
            runCatching {
                stop()
            }.onFailure {
                log.error(it, "${this@KeyValueEntity.javaClass.simpleName}[${entityId}]: undeploy")
            }
        }
    }

    companion object {
        /**
         * SupervisorJob stops one failing coroutine from cancelling the others that share this
         * scope.
         */
        internal val SCOPE = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
}
