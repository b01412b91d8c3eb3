package com.gitee.cyleno.vertx.verticle

import cn.hutool.log.Log
import io.vertx.kotlin.coroutines.CoroutineVerticle

/** A coroutine verticle with a log named after its class. */
abstract class BaseCoroutineVerticle : CoroutineVerticle() {
    /**
     * Created on first use and named after the concrete subclass, not this base class.
     */
    protected val log: Log by lazy { Log.get(javaClass) }
}
