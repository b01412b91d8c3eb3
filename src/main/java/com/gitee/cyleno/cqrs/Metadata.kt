/*
 * Declares an empty marker interface returned by MetadataContext.metadata().
 */
package com.gitee.cyleno.cqrs

interface Metadata
