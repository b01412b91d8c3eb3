/*
 * Declares a shared string constant whose value equals its name.
 */
package com.gitee.cyleno.cqrs

const val ENTITY_ID_KEY = "ENTITY_ID_KEY"
