/*
 * Runs the library end to end on one Vert.x instance. Commands go through the client extensions,
 * and assertions read their results, the shared STORE and the envelopes on the domain event flux.
 * The three components at the top each expose a side effect a test checks: a stop hook, a throwing
 * consumer and a first start that fails. Each test uses its own ids, and published filters
 * envelopes by id.
 */
package com.gitee.cyleno.cqrs

import com.gitee.cyleno.cqrs.annotations.Consume
import com.gitee.cyleno.cqrs.consumer.Consumer
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope.Companion.domainEvent
import com.gitee.cyleno.cqrs.example.Counter
import com.gitee.cyleno.cqrs.example.Name
import com.gitee.cyleno.cqrs.example.STORE
import com.gitee.cyleno.cqrs.example.Shipment
import com.gitee.cyleno.cqrs.internal.EventSourcedEntityKey
import com.gitee.cyleno.cqrs.kotlinx.forEventSourcedEntity
import com.gitee.cyleno.cqrs.kotlinx.forKeyValueEntity
import com.gitee.cyleno.cqrs.kotlinx.forWorkflow
import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import com.gitee.cyleno.cqrs.verticle.KeyValueEntity
import com.gitee.cyleno.cqrs.workflow.Workflow
import com.gitee.cyleno.guice.Jguice
import com.google.inject.Guice
import com.google.inject.Module
import io.vertx.core.Vertx
import io.vertx.kotlin.coroutines.coAwait
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

// A counter that tells when its stop hook ran
class StoppingCounter : Counter() {
    override suspend fun stop() {
        // complete takes only the first value, so the deferred reports the first stop in the run.
        STOPPED.complete(entityId)
    }

    companion object {
        val STOPPED = CompletableDeferred<String>()
    }
}

// Records every envelope, then throws
@Consume.FromEventSourcedEntity(Counter::class)
class CounterRecorder : Consumer() {
    /**
     * Unlimited capacity means send never suspends in handle, and the test reads envelopes
     * afterwards.
     */
    val received = Channel<MessageEnvelope<*, *>>(Channel.UNLIMITED)

    override suspend fun handle(message: MessageEnvelope<*, *>) {
        received.send(message)
        // Throwing after recording lets the test check that delivery goes on after a failed
        // handle.
        error("handle failed")
    }
}

// A workflow whose first start fails, and that tells whether a command runs on its own context
class StartFailsOnce : Workflow<String>() {
    override suspend fun start() {
        // getAndIncrement returns the prior count, so the first start sees 0 and fails, and every
        // later start goes on to super.start.
        check(STARTS.getAndIncrement() > 0) { "start failed" }
        super.start()
    }

    /**
     * True only when the calling context is the workflow's own, that is, when the call was moved
     * onto it.
     */
    fun onContext() = Vertx.currentContext() === vertxContext

    companion object {
        val STARTS = AtomicInteger()
    }
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CqrsTest {
    /**
     * The injector is set as the instance is built, before any client creates a component through
     * Jguice.
     */
    private val vertx = Vertx.vertx().also { vertx ->
        Jguice.injector = Guice.createInjector(Module { it.bind(Vertx::class.java).toInstance(vertx) })
    }

    @AfterAll
    fun close() {
        vertx.close()
    }

    // The next n envelopes whose source has this id, as (previous, current, event)
    private fun published(n: Int, id: String): CompletableFuture<List<List<Any?>>> =
        DomainEventKit.domainEventFlux().cast(MessageEnvelope::class.java)
            .filter { id == idOf(it.source) }
            .map { listOf(it.previous, it.current, it.event) }
            .take(n.toLong()).collectList().timeout(Duration.ofSeconds(10)).toFuture()

    /**
     * Any source that is neither kind of entity is cast to Workflow, and that cast fails if it is
     * not one.
     */
    private fun idOf(source: Any) = when (source) {
        is EventSourcedEntity<*, *> -> source.entityId
        is KeyValueEntity<*> -> source.entityId
        else -> (source as Workflow<*>).workflowId
    }

    @Test
    fun `an event-sourced entity applies commands in order, persists and publishes each event`() = runBlocking {
        // Subscribed before the commands, so their envelopes are not missed.
        val published = published(3, "es-1")
        val add = vertx.forEventSourcedEntity("es-1").method(Counter::add)
        // The Future carries the Deferred that add returns, hence coAwait then await. Adding 1 and
        // 2 to zero gives 3.
        assertEquals(3, add.invoke(listOf(1, 2)).coAwait().await())
        assertEquals(7, add.invoke(listOf(4)).coAwait().await())
        assertEquals(7, STORE["Counter[es-1]"])
        val (one, two, four) = listOf(1, 2, 4).map { Counter.Added(it) }
        // Each entry is (before, after, event): 0 to 1 by 1, 1 to 3 by 2, 3 to 7 by 4.
        assertEquals(listOf(listOf(0, 1, one), listOf(1, 3, two), listOf(3, 7, four)), published.await())
    }

    @Test
    fun `an event that fails to apply rolls back and fails only its command`() = runBlocking {
        val add = vertx.forEventSourcedEntity("es-2").method(Counter::add)
        add.invoke(listOf(5)).coAwait().await()
        // 2 takes 5 to 7, then -10 would give -3, so applyEvent's check fails and the whole
        // command fails.
        val error = runCatching { add.invoke(listOf(2, -10)).coAwait().await() }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals("Counter[es-2] would go below zero", error?.message)
        // The state is back at 5, not 7, since 5 + 1 gives 6.
        assertEquals(6, add.invoke(listOf(1)).coAwait().await())
    }

    @Test
    fun `an evicted entity is stopped and the next call starts from the empty state`() = runBlocking {
        // A new client on each call, so the call after eviction looks the entity up again.
        val add = { amount: Int -> vertx.forEventSourcedEntity("es-3").method(StoppingCounter::add).invoke(listOf(amount)) }
        assertEquals(5, add(5).coAwait().await())
        EventSourcedEntityKey.invalidate<StoppingCounter>("es-3")
        assertEquals("es-3", withTimeout(5000) { StoppingCounter.STOPPED.await() })
        // The entity starts again from emptyState 0, not from 5, so adding 1 gives 1.
        assertEquals(1, add(1).coAwait().await())
    }

    @Test
    fun `a key-value entity persists and publishes its state, and fails to read a missing one`() = runBlocking {
        val published = published(2, "kv-1")
        val rename = vertx.forKeyValueEntity("kv-1").method(Name::rename)
        assertEquals("Ann", rename.invoke("Ann").coAwait().await())
        assertEquals("Bob", rename.invoke("Bob").coAwait().await())
        assertEquals("Bob", STORE["Name[kv-1]"])
        // Key-value envelopes have no event: null to Ann, then Ann to Bob.
        assertEquals(listOf(listOf(null, "Ann", null), listOf("Ann", "Bob", null)), published.await())
        // kv-2 was never stored, so emptyState returns null and reading the name fails.
        val error = runCatching { vertx.forKeyValueEntity("kv-2").method(Name::name).invoke().coAwait() }
        assertEquals("Name[kv-2]: State", error.exceptionOrNull()?.message)
    }

    @Test
    fun `a workflow publishes the state of each step and is undeployed when it ends`() = runBlocking {
        // The deployment count before the workflow exists, which the count must return to once it
        // ends.
        val deployed = vertx.deploymentIDs().size
        val published = published(3, "wf-1")
        vertx.forWorkflow("wf-1").method(Shipment::ship).invoke("box").coAwait()
        val states = listOf(null, "box packed", "box sent", "box delivered")
        // zipWithNext pairs each state with the next: null to packed, packed to sent, sent to
        // delivered, each with no event.
        assertEquals(states.zipWithNext { a, b -> listOf(a, b, null) }, published.await())
        // Polls every 10 ms for up to 5 s until the ended workflow's deployment is gone.
        withTimeout(5000) { while (vertx.deploymentIDs().size != deployed) delay(10) }
        // This call deploys a fresh wf-1 with no state, so status is null.
        assertEquals(null, vertx.forWorkflow("wf-1").method(Shipment::status).invoke().coAwait())
    }

    @Test
    fun `a paused workflow stays deployed with its state`() = runBlocking {
        val published = published(1, "wf-2")
        vertx.forWorkflow("wf-2").method(Shipment::hold).invoke("crate").coAwait()
        published.await()
        // The paused workflow is still deployed, so the same instance answers with its held state.
        assertEquals("crate held", vertx.forWorkflow("wf-2").method(Shipment::status).invoke().coAwait())
    }

    @Test
    fun `a workflow whose deploy failed is deployed anew, and runs commands on its own context`() = runBlocking {
        val onContext = { vertx.forWorkflow("wf-3").method(StartFailsOnce::onContext).invoke() }
        // The first call's deploy fails in start, and that failure reaches the caller.
        assertEquals("start failed", runCatching { onContext().coAwait() }.exceptionOrNull()?.message)
        // The failed Future was removed, so this call deploys again, and the method runs on the
        // workflow's context.
        assertEquals(true, onContext().coAwait())
    }

    @Test
    fun `a consumer gets the envelopes of its source type only, and goes on after handle throws`(): Unit = runBlocking {
        val consumer = CounterRecorder()
        val deploymentId = vertx.deployVerticle(consumer).coAwait()
        vertx.forEventSourcedEntity("co-1").method(Counter::add).invoke(listOf(1, 2)).coAwait().await()
        // The key-value entity shares the id co-1, so its envelope reaches the flux but must not
        // reach this consumer.
        vertx.forKeyValueEntity("co-1").method(Name::rename).invoke("Ann").coAwait().await()
        vertx.forEventSourcedEntity("co-1").method(Counter::add).invoke(listOf(3)).coAwait().await()
        val received = mutableListOf<MessageEnvelope<*, *>>()
        withTimeout(5000) {
            // Reads until three co-1 envelopes have arrived, because Counter envelopes from other
            // tests can reach this consumer too.
            while (received.count { idOf(it.source) == "co-1" } < 3) received += consumer.received.receive()
        }
        assertTrue(received.all { it.source is Counter })
        val (one, two, three) = listOf(1, 2, 3).map { Counter.Added(it) }
        assertEquals(
            listOf(listOf(0, 1, one), listOf(1, 3, two), listOf(3, 6, three)),
            received.filter { idOf(it.source) == "co-1" }.map { listOf(it.previous, it.current, it.event) },
        )
        vertx.undeploy(deploymentId).coAwait()
    }

    @Test
    fun `envelopes published at once all reach a subscriber`() = runBlocking {
        // A subscriber for 1000 envelopes. take completes only if every envelope published below
        // reaches it within the timeout.
        val published = published(1000, "bus")
        // A Name that is never deployed, used only as an envelope source with the id bus.
        val source = Name().apply { entityId = "bus" }
        (1..1000).map { source.domainEvent("n$it", null) }.forEach { DomainEventKit.publishEffect(it) }
        assertEquals(1000, published.await().size)
    }
}
