/*
 * Gives out method references on event-sourced entities, each bound to a future that completes
 * once the instance for its class and entity id has initialised. Instances live in a process-wide
 * cache keyed by class and id, and a miss builds one through Jguice. Every method overload
 * forwards to createRef, which fetches or loads the instance and bridges its deferred into a
 * Vert.x Future.
 */
package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.client.ComponentMethodRef
import com.gitee.cyleno.cqrs.client.ComponentMethodRef1
import com.gitee.cyleno.cqrs.client.ComponentMethodRef2
import com.gitee.cyleno.cqrs.client.ComponentMethodRef3
import com.gitee.cyleno.cqrs.client.ComponentMethodRef4
import com.gitee.cyleno.cqrs.client.ComponentMethodRef5
import com.gitee.cyleno.cqrs.client.EventSourcedEntityClient
import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity
import com.gitee.cyleno.guice.Jguice
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache

import io.vertx.core.Future
import io.vertx.core.Vertx

import java.util.concurrent.TimeUnit

import kotlin.reflect.KFunction
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3
import kotlin.reflect.KFunction4
import kotlin.reflect.KFunction5
import kotlin.reflect.KFunction6

import kotlinx.coroutines.reactor.mono

// Evicted entities are undeployed with the removal cause.
internal val CACHE: LoadingCache<EventSourcedEntityKey, EventSourcedEntity<*, *>> = Caffeine.newBuilder()
    .maximumSize(100_000)
    .expireAfterAccess(1, TimeUnit.HOURS)
    .removalListener<EventSourcedEntityKey, EventSourcedEntity<*, *>> { _, v, c -> v?.undeploy(c) }
    .build<EventSourcedEntityKey, EventSourcedEntity<*, *>> { key ->
        val instance = Jguice.getInstance(key.clazz)
        // The id comes from the key, so each cached instance carries the id it was loaded under.
        instance.entityId = key.entityId
        instance
    }

internal class EventSourcedEntityClientImpl(
  private val vertx: Vertx,
  private val entityId: String
) : EventSourcedEntityClient {
  private fun createRef(methodRef: KFunction<*>): ComponentMethodRefImpl {
    // Two clients with the same entityId and target class share one cached instance.
    val clazz = RefKit.targetClass(methodRef) as Class<out EventSourcedEntity<*, *>>
    // Lookup loads on a miss; an entry stays until an hour passes without access or the size limit
    // evicts it, after which the listener undeploys it and the next lookup builds a fresh
    // instance.
    val deferred = CACHE[
      EventSourcedEntityKey(
        clazz = clazz,
        entityId = entityId
      )
    ].initDeferred
    // The mono coroutine awaits the deferred without blocking; toFuture and fromCompletionStage
    // carry its result or failure into a Vert.x Future.
    val future = Future.fromCompletionStage(mono {
      deferred.await()
    }.toFuture())
    return ComponentMethodRefImpl(future, methodRef)
  }

  /**
   * The cast only changes the static type; createRef returns the same kind of object for every
   * arity.
   */
  override fun <T : EventSourcedEntity<*, *>, R> method(methodRef: KFunction1<T, R>) =
    createRef(methodRef) as ComponentMethodRef<R>

  override fun <T : EventSourcedEntity<*, *>, A1, R> method(methodRef: KFunction2<T, A1, R>) =
    createRef(methodRef) as ComponentMethodRef1<A1, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, R> method(methodRef: KFunction3<T, A1, A2, R>) =
    createRef(methodRef) as ComponentMethodRef2<A1, A2, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, A3, R> method(methodRef: KFunction4<T, A1, A2, A3, R>) =
    createRef(methodRef) as ComponentMethodRef3<A1, A2, A3, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, A3, A4, R> method(methodRef: KFunction5<T, A1, A2, A3, A4, R>) =
    createRef(methodRef) as ComponentMethodRef4<A1, A2, A3, A4, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, A3, A4, A5, R> method(methodRef: KFunction6<T, A1, A2, A3, A4, A5, R>) =
    createRef(methodRef) as ComponentMethodRef5<A1, A2, A3, A4, A5, R>
}
