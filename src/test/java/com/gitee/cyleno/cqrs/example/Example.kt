/*
 * Shows each component kind backed by the STORE map: a Counter event-sourced entity, a Name
 * key-value entity, a Shipment workflow, and three printing consumers, one per source annotation.
 * main binds Vertx into Jguice and deploys the consumers before any command. It then drives each
 * component through its client and prints the results and the store.
 */
package com.gitee.cyleno.cqrs.example

import com.gitee.cyleno.cqrs.annotations.Consume
import com.gitee.cyleno.cqrs.consumer.Consumer
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope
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
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// Stands in for the caller's database: where the components persist their states.
val STORE = ConcurrentHashMap<String, Any>()

/** An event-sourced counter that never goes below zero. */
open class Counter : EventSourcedEntity<Int, Counter.Added>() {
    data class Added(val amount: Int)

    // Every counter starts from zero, whatever STORE already holds for its id.
    override suspend fun emptyState() = 0

    override suspend fun persist(entity: Int) {
        STORE["Counter[$entityId]"] = entity
    }

    // The new state is current plus amount, checked not below zero. With 9 and -10 the check
    // fails, and main prints the message.
    override suspend fun applyEvent(event: Added) =
        (currentState() + event.amount).also { check(it >= 0) { "Counter[$entityId] would go below zero" } }

    // async comes from the coroutine scope the verticle provides. Each amount becomes one Added
    // event, and all of them go to persist in one call.
    fun add(amounts: List<Int>) = async { persist(amounts.map(::Added)) }
}

/** A key-value entity holding a name, loaded from the store. */
class Name : KeyValueEntity<String>(), CoroutineScope by CoroutineScope(Dispatchers.IO) {
    /**
     * The empty state is read from the store, so a saved name is loaded again, and a missing key
     * gives null.
     */
    override suspend fun emptyState() = STORE["Name[$entityId]"] as String?

    override suspend fun persist(entity: String) {
        STORE["Name[$entityId]"] = entity
    }

    /**
     * The Deferred yields the new name, as the test reads back Ann and then Bob.
     */
    fun rename(name: String) = async { updateState(name) }

    fun name() = currentState()
}

/** A shipment that is packed, sent and delivered, then ends; a held one pauses. */
class Shipment : Workflow<String>() {
    /**
     * Each transitionTo lambda is the next step: packed, then sent, then delivered, and end
     * finishes the workflow.
     */
    fun ship(item: String) = runEffect(
        effects().updateState("$item packed").transitionTo {
            stepEffects().updateState("$item sent").transitionTo {
                stepEffects().updateState("$item delivered").end()
            }
        }
    )

    /**
     * Pauses after storing the state, so the workflow stays deployed and keeps it.
     */
    fun hold(item: String) = runEffect(effects().updateState("$item held").pause())

    /**
     * Null while the workflow has no state.
     */
    fun status() = currentStateOrNull()
}

/** Prints every envelope it receives. */
abstract class Printer : Consumer() {
    override suspend fun handle(message: MessageEnvelope<*, *>) =
        println("${javaClass.simpleName} received: ${message.previous} -> ${message.current}, event ${message.event}")
}

@Consume.FromEventSourcedEntity(Counter::class)
class CounterPrinter : Printer()

@Consume.FromKeyValueEntity(Name::class)
class NamePrinter : Printer()

@Consume.FromWorkflow(Shipment::class)
class ShipmentPrinter : Printer()

/**
 * Both the runBlocking scope and the consumers' deploys are awaited before any command, so every
 * envelope is printed.
 */
fun main(): Unit = runBlocking {
    val vertx = Vertx.vertx()
    Jguice.injector = Guice.createInjector(Module { it.bind(Vertx::class.java).toInstance(vertx) })
    for (consumer in listOf(CounterPrinter(), NamePrinter(), ShipmentPrinter())) vertx.deployVerticle(consumer).coAwait()

    val add = vertx.forEventSourcedEntity("c1").method(Counter::add)
    /**
     * 2 + 3 from zero gives 5, and adding 4 then gives 9.
     */
    println("Counter c1: " + add.invoke(listOf(2, 3)).coAwait().await())
    println("Counter c1: " + add.invoke(listOf(4)).coAwait().await())
    /**
     * 9 - 10 would give -1, so the command fails and only its message is printed.
     */
    println("Counter c1 -10: " + runCatching { add.invoke(listOf(-10)).coAwait().await() }.exceptionOrNull()?.message)

    val rename = vertx.forKeyValueEntity("n1").method(Name::rename)
    println("Name n1: " + rename.invoke("Ann").coAwait().await())
    println("Name n1: " + rename.invoke("Bob").coAwait().await())

    vertx.forWorkflow("s1").method(Shipment::hold).invoke("crate").coAwait()
    vertx.forWorkflow("s2").method(Shipment::ship).invoke("box").coAwait()
    /**
     * Gives the workflow steps and the consumers time to run before the final prints.
     */
    delay(500)
    /**
     * s1 paused, so it is still deployed and answers crate held.
     */
    println("Shipment s1: " + vertx.forWorkflow("s1").method(Shipment::status).invoke().coAwait())
    println("Store: $STORE")
    vertx.close().coAwait()
}
