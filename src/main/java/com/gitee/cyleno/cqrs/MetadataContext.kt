/*
 * Declares a contract exposing one Metadata value, and it does not extend Context.
 */
package com.gitee.cyleno.cqrs

interface MetadataContext {
    fun metadata(): Metadata
}
