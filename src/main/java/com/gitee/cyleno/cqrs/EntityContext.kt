/*
 * Extends the marker Context with access to an entity's string id.
 */
package com.gitee.cyleno.cqrs

interface EntityContext : Context {
    fun entityId(): String
}
