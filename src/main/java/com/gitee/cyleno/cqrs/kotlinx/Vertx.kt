/*
 * Adds Vertx extension functions that each build a client bound to one entity or workflow id,
 * pairing this Vertx instance with that id in an internal implementation class.
 */
package com.gitee.cyleno.cqrs.kotlinx

import com.gitee.cyleno.cqrs.client.EventSourcedEntityClient
import com.gitee.cyleno.cqrs.client.KeyValueEntityClient
import com.gitee.cyleno.cqrs.client.WorkflowClient
import com.gitee.cyleno.cqrs.internal.EventSourcedEntityClientImpl
import com.gitee.cyleno.cqrs.internal.KeyValueEntityClientImpl
import com.gitee.cyleno.cqrs.internal.WorkflowClientImpl

import io.vertx.core.Vertx

/**
 * Builds a new client object on every call; nothing is cached here.
 */
fun Vertx.forEventSourcedEntity(entityId: String): EventSourcedEntityClient =
    EventSourcedEntityClientImpl(this, entityId)

fun Vertx.forKeyValueEntity(entityId: String): KeyValueEntityClient =
    KeyValueEntityClientImpl(this, entityId)

fun Vertx.forWorkflow(workflowId: String): WorkflowClient =
    WorkflowClientImpl(this, workflowId)
