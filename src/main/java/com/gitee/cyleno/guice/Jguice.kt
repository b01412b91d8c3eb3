package com.gitee.cyleno.guice

import com.google.inject.Injector
import com.google.inject.Key
import kotlin.reflect.KProperty

/**
 * The caller's Guice injector, through which the library creates its components.
 * Set [injector] before the first call, with `Vertx` bound.
 */
object Jguice {
    /**
     * Must be set once at startup; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var injector: Injector

    fun <T> getInstance(clazz: Class<T>): T = injector.getInstance(clazz)

    // `val vertx: Vertx by Jguice`: resolves the property's type through a Guice Key
    inline operator fun <reified T> getValue(thisRef: Any?, property: KProperty<*>): T =
        injector.getInstance(object : Key<T>() {})
}
