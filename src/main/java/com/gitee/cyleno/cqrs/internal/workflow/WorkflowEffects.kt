/*
 * Declares an empty singleton object with no members.
 */
package com.gitee.cyleno.cqrs.internal.workflow

object WorkflowEffects
