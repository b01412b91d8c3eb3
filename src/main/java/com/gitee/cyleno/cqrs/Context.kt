/*
 * Declares an empty marker interface that other context types extend.
 */
package com.gitee.cyleno.cqrs

interface Context
