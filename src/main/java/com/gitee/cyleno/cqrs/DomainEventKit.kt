/*
 * Runs one in-process bus that multicasts domain events to Reactor subscribers, who read it
 * through domainEventFlux. publishEffect launches a coroutine on a serialized IO scope, so the
 * envelopes in one list are emitted in order. Each emit is retried when the buffer overflows, and
 * other failures are logged.
 */
package com.gitee.cyleno.cqrs

import cn.hutool.core.util.RandomUtil
import cn.hutool.log.Log
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks
import reactor.util.concurrent.Queues
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object DomainEventKit {
    private val log by lazy { Log.get(javaClass) }

    /**
     * Holds up to Queues.SMALL_BUFFER_SIZE undelivered events, and once it is full tryEmitNext
     * returns FAIL_OVERFLOW. Passing false for autoCancel keeps the sink open after every
     * subscriber cancels.
     */
    private val DOMAIN_EVENT_BUS = Sinks.many().multicast().onBackpressureBuffer<Any>(Queues.SMALL_BUFFER_SIZE, false)
    /**
     * limitedParallelism(1) runs at most one publishing coroutine at a time, so tryEmitNext is
     * never called concurrently. SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val DOMAIN_EVENT_SCOPE = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    fun domainEventFlux(): Flux<Any> = DOMAIN_EVENT_BUS.asFlux()

    fun publishEffect(envelopes: List<MessageEnvelope<*, *>>): Job =
        DOMAIN_EVENT_SCOPE.launch { envelopes.forEach { publishDomainEvent(it) } }

    fun publishEffect(envelope: MessageEnvelope<*, *>): Job =
        DOMAIN_EVENT_SCOPE.launch { publishDomainEvent(envelope) }

    internal suspend fun publishDomainEvent(event: Any) {
        var result = DOMAIN_EVENT_BUS.tryEmitNext(event)
        if (!needRetry(result, event)) return

        // up to 3 retries, each after a random 1-3 s delay
        repeat(3) {
            delay(RandomUtil.randomInt(1000, 3000).toDuration(DurationUnit.MILLISECONDS))
            result = DOMAIN_EVENT_BUS.tryEmitNext(event)
            if (!needRetry(result, event)) return
        }

        log.error("Domain Event Publish Failed after retries: $event, Result: $result")
        saveToErrorTable(event)
    }

    /**
     * Returns true only for FAIL_OVERFLOW. Every other failure result is logged here and ends the
     * attempt.
     */
    private fun needRetry(result: Sinks.EmitResult, event: Any): Boolean {
        return when (result) {
            Sinks.EmitResult.OK -> false
            Sinks.EmitResult.FAIL_ZERO_SUBSCRIBER -> false // 无订阅者，可能正常
            Sinks.EmitResult.FAIL_OVERFLOW -> true // 背压
            Sinks.EmitResult.FAIL_NON_SERIALIZED,
            Sinks.EmitResult.FAIL_CANCELLED,
            Sinks.EmitResult.FAIL_TERMINATED -> {
                log.error("Domain Event Publish Failed: $event, Result: $result")
                saveToErrorTable(event)
                false
            }
        }
    }

    private fun saveToErrorTable(event: Any) {
    }
}
