/*
 * Builds the Effect a workflow step returns: move to another step, pause, end or delete. Methods
 * on the builder itself yield a bare Transitional action, while updateState returns a
 * PersistenceBuilder whose methods wrap that same action in a Persistence carrying the new state;
 * reply pauses and attaches a message.
 */
package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.workflow.Workflow
import com.gitee.cyleno.cqrs.workflow.Workflow.Effect
import com.gitee.cyleno.cqrs.workflow.Workflow.Effect.Persistence
import com.gitee.cyleno.cqrs.workflow.Workflow.Effect.Transitional
import com.gitee.cyleno.cqrs.workflow.Workflow.WorkflowAction

class EffectBuilder<S : Any> {
  /**
   * newState is passed to Persistence as given, null included.
   */
  inner class PersistenceBuilder(private val newState: S?) {
    /**
     * The step lambda is handed to TransitionTo unevaluated; nothing here runs it.
     */
    fun transitionTo(step: suspend () -> Workflow.StepEffect<S>): Effect<S> =
      Persistence(newState, Transitional(WorkflowAction.TransitionTo(step)))

    fun pause(): Effect<S> = Persistence(newState, Transitional(WorkflowAction.Pause))

    fun end(): Effect<S> = Persistence(newState, Transitional(WorkflowAction.End))

    fun delete(): Effect<S> = Persistence(newState, Transitional(WorkflowAction.Delete))
  }

  /**
   * Persists the state
   */
  fun updateState(newState: S?) = PersistenceBuilder(newState)

  /**
   * Does not persist the state
   */
  fun transitionTo(step: suspend () -> Workflow.StepEffect<S>): Effect<S> =
    Transitional(WorkflowAction.TransitionTo(step))

  /**
   * Does not persist the state
   */
  fun pause(): Effect<S> = Transitional(WorkflowAction.Pause)

  /**
   * Does not persist the state
   */
  fun end(): Effect<S> = Transitional(WorkflowAction.End)

  /**
   * Deletes without persisting state, like the other builder-level methods.
   */
  fun delete(): Effect<S> = Transitional(WorkflowAction.Delete)

  /**
   * Does not persist the state
   */
  fun <R> reply(message: R): Effect<S> =
    Transitional(WorkflowAction.Pause, message)
}
