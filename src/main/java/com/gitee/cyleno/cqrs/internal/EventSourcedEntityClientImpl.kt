package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.client.ComponentMethodRef
import com.gitee.cyleno.cqrs.client.ComponentMethodRef1
import com.gitee.cyleno.cqrs.client.ComponentMethodRef2
import com.gitee.cyleno.cqrs.client.ComponentMethodRef3
import com.gitee.cyleno.cqrs.client.ComponentMethodRef4
import com.gitee.cyleno.cqrs.client.ComponentMethodRef5
import com.gitee.cyleno.cqrs.client.EventSourcedEntityClient
import com.gitee.cyleno.cqrs.verticle.EventSourcedEntity

import io.vertx.core.Future
import io.vertx.core.Vertx

import kotlin.reflect.KFunction

import kotlinx.coroutines.reactor.mono

internal class EventSourcedEntityClientImpl(
  private val vertx: Vertx,
  private val entityId: String
) : EventSourcedEntityClient {
  private fun createRef(methodRef: KFunction<*>): ComponentMethodRefImpl {
    val clazz = RefKit.targetClass(methodRef) as Class<out EventSourcedEntity<*, *>>
    val entity: EventSourcedEntity<*, *> = CACHE[
      EventSourcedEntityKey(
        entityClass = clazz,
        entityId = entityId
      )
    ]
    val deferred = entity.initDeferred
    val future = Future.fromCompletionStage(mono {
      deferred.await()
    }.toFuture())
    return ComponentMethodRefImpl(future, methodRef)
  }

  override fun <T : EventSourcedEntity<*, *>, R> method(methodRef: KFunction<R>) =
    createRef(methodRef) as ComponentMethodRef<R>

  override fun <T : EventSourcedEntity<*, *>, A1, R> method(methodRef: KFunction<R>) =
    createRef(methodRef) as ComponentMethodRef1<A1, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, R> method(methodRef: KFunction<R>) =
    createRef(methodRef) as ComponentMethodRef2<A1, A2, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, A3, R> method(methodRef: KFunction<R>) =
    createRef(methodRef) as ComponentMethodRef3<A1, A2, A3, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, A3, A4, R> method(methodRef: KFunction<R>) =
    createRef(methodRef) as ComponentMethodRef4<A1, A2, A3, A4, R>

  override fun <T : EventSourcedEntity<*, *>, A1, A2, A3, A4, A5, R> method(methodRef: KFunction<R>) =
    createRef(methodRef) as ComponentMethodRef5<A1, A2, A3, A4, A5, R>
}
