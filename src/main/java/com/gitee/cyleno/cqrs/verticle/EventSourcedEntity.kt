/*
 * Keeps an entity's state in memory and changes it only by applying batches of events, one batch
 * at a time. A persist call puts its events and a reply deferred on a channel. The consumer
 * started by startInternal applies each event through applyEvent, saves the new state, publishes
 * the resulting envelopes and then completes the reply. A failing batch restores the state from
 * before it. initDeferred seeds the state and starts the consumer, so persist only returns after
 * it has run; undeploy closes the channel, runs stop within a time limit and cancels the scope.
 */
package com.gitee.cyleno.cqrs.verticle

import cn.hutool.log.Log
import com.gitee.cyleno.cqrs.DomainEventKit
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope.Companion.domainEvent
import com.gitee.cyleno.guice.Jguice
import com.github.benmanes.caffeine.cache.RemovalCause
import io.vertx.core.Vertx
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

abstract class EventSourcedEntity<S, E> : CoroutineScope {
    protected open val log by lazy { Log.get(this::class.java) }
    override val coroutineContext: CoroutineContext by lazy { Dispatchers.IO + SupervisorJob() }
    /**
     * Unbounded, so send never suspends, and the single consumer reading it applies batches
     * strictly in order.
     */
    private val channel = Channel<Pair<CompletableDeferred<S>, List<E>>>(Channel.UNLIMITED)

    @Volatile
    private var _currentState: S? = null
    protected fun currentStateOrNull(): S? = _currentState
    protected fun currentState(): S =
        requireNotNull(_currentState) { "${this::class.java.simpleName}[$entityId]: State" }

    lateinit var entityId: String
        internal set

    // Initializes the entity: loads the empty state, then runs the start hooks.
    internal val initDeferred: Deferred<EventSourcedEntity<S, E>> by lazy {
        async {
            _currentState = emptyState()
            start()
            startInternal()
            this@EventSourcedEntity
        }
    }

    protected open suspend fun start() {}

    protected open suspend fun stop() {}

    protected abstract suspend fun emptyState(): S

    protected abstract suspend fun persist(entity: S)

    protected abstract suspend fun applyEvent(event: E): S

    /**
     * Reads the state before applying the event so that each envelope carries both the previous
     * and the new state.
     */
    private suspend fun handle(event: E): MessageEnvelope<S, E> {
        val previous = currentStateOrNull()
        _currentState = applyEvent(event)
        return domainEvent(currentState(), event, previous)
    }

    protected suspend fun persist(vararg events: E): S = persist(events.toList())
    protected suspend fun persist(events: List<E>): S {
        val deferred = CompletableDeferred<S>()
        channel.send(deferred to events)
        return deferred.await()
    }

    private var undeployJob: Job? = null

    internal fun startInternal() = launch {
        try {
            for ((deferred, es) in channel) {
                // Snapshot taken before the batch: if any event, the save or the publish throws,
                // the in-memory state goes back to it, so a batch is applied in memory either
                // whole or not at all.
                val rollback = currentStateOrNull()
                try {
                    val messages = es.map { e -> handle(e) }
                    persist(currentState())
                    DomainEventKit.publishEffect(messages)
                    deferred.complete(currentState())
                } catch (err: Throwable) {
                    _currentState = rollback
                    deferred.completeExceptionally(err)
                    // Cancellation of the scope ends the loop, while other errors are logged and
                    // the next batch goes ahead.
                    if (err is CancellationException) break
                    log.error(err, "${this@EventSourcedEntity::class.java.simpleName}: {}", entityId)
                }
            }
        } finally {
            // Closing first stops new sends; then any batch still queued is failed so its caller
            // does not wait forever.
            channel.close()
            // fail every request still buffered in the channel
            val cause = CancellationException("Entity $entityId is shutting down")
            while (true) {
                val buffered = channel.tryReceive().getOrNull() ?: break
                buffered.first.completeExceptionally(cause)
            }
        }
    }

    @Synchronized
    internal fun undeploy(cause: RemovalCause) {
        // Calls after the first one do nothing.
        if (undeployJob != null) return
        channel.close()
        undeployJob = launch {
            try {
                // stop gets at most 30 seconds; on timeout it is abandoned and the null result is
                // ignored.
                withTimeoutOrNull(
                    30.toDuration(DurationUnit.SECONDS),
                    { stop() },
                )
            } catch (t: Throwable) {
                log.error(t, "${this@EventSourcedEntity::class.java.simpleName}[$entityId]: undeploy")
            } finally {
                // Cancelling the scope also ends the consumer loop, whose finally block fails any
                // remaining batches.
                this@EventSourcedEntity.cancel(CancellationException("Entity undeployed: $cause"))
            }
        }
    }

    protected val vertx: Vertx by Jguice
}
