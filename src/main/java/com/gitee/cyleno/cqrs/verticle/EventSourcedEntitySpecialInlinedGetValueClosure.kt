package com.gitee.cyleno.cqrs.verticle

import com.google.inject.Key

import io.vertx.core.Vertx

class EventSourcedEntitySpecialInlinedGetValueClosure : Key<Vertx>()
