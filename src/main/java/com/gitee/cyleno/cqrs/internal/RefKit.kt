package com.gitee.cyleno.cqrs.internal

import kotlin.reflect.KFunction
import kotlin.reflect.jvm.jvmErasure

/**
 * Expects an unbound reference, whose first parameter is the receiver. A reference with no
 * parameters throws NoSuchElementException.
 */
internal object RefKit {
    /** The class of the referenced method's receiver. */
    fun targetClass(methodRef: KFunction<*>): Class<*> = methodRef.parameters.first().type.jvmErasure.java
}
