/*
 * Base verticle that delivers domain events to a subclass's handle method. On start it subscribes
 * to the shared domain-event flux and keeps only envelopes whose source is an instance of the
 * annotated type. Those envelopes go through a Vert.x channel that one coroutine drains. Stop
 * disposes the subscription and then cancels the channel.
 */
package com.gitee.cyleno.cqrs.consumer

import com.gitee.cyleno.cqrs.DomainEventKit
import com.gitee.cyleno.cqrs.annotations.Consume
import com.gitee.cyleno.vertx.verticle.BaseCoroutineVerticle
import io.vertx.kotlin.coroutines.ReceiveChannelHandler
import io.vertx.kotlin.coroutines.receiveChannelHandler
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.consumeEach
import reactor.core.Disposable

abstract class Consumer : BaseCoroutineVerticle() {
    // The single source type named by this consumer's Consume annotation
    private val from: KClass<out Any> = this::class.annotations
        .mapNotNull {
            // Because the list ends in single(), construction throws unless exactly one of the
            // three Consume annotations is present.
            when (it) {
                is Consume.FromEventSourcedEntity -> it.value
                is Consume.FromKeyValueEntity -> it.value
                is Consume.FromWorkflow -> it.value
                else -> null
            }
        }
        .single()

    /**
     * Built lazily, so it is first created on access in start rather than at construction.
     */
    protected val channel: ReceiveChannelHandler<MessageEnvelope<*, *>> by lazy { vertx.receiveChannelHandler() }

    private var disposable: Disposable? = null

    override suspend fun start() {
        super.start()
        launch {
            // Messages are handled one at a time in arrival order, and a failing handle is logged
            // so the loop keeps running.
            channel.consumeEach { message ->
                runCatching { handle(message) }.onFailure { e -> log.error(e) }
            }
        }
        // Non-envelope items and envelopes from other sources are dropped.
        disposable = DomainEventKit.domainEventFlux().subscribe {
            when (it) {
                is MessageEnvelope<*, *> -> if (from.isInstance(it.source)) channel.handle(it)
            }
        }
        println("${javaClass.name}: $from")
    }

    override suspend fun stop() {
        // Disposing first stops new items from being pushed into the channel after it is
        // cancelled.
        disposable?.dispose()
        channel.cancel(null)
        super.stop()
    }

    protected abstract suspend fun handle(message: MessageEnvelope<*, *>)
}
