/*
 * Builds the StepEffect a workflow step returns. updateState yields a PersistenceBuilder, which
 * pairs the new state with the next action in a Persistence. The builder's own four methods give
 * an Action that leaves the state as it is. A transition carries the next step as a suspend
 * lambda, so steps nest as in the example Shipment.
 */
package com.gitee.cyleno.cqrs.internal

import com.gitee.cyleno.cqrs.workflow.Workflow.StepEffect
import com.gitee.cyleno.cqrs.workflow.Workflow.StepEffect.Action
import com.gitee.cyleno.cqrs.workflow.Workflow.StepEffect.Persistence
import com.gitee.cyleno.cqrs.workflow.Workflow.WorkflowAction

class StepEffectBuilder<S : Any> {
  /**
   * Inner, so its S is the enclosing builder's state type; a null newState is passed on as given.
   */
  inner class PersistenceBuilder(private val newState: S?) {
    fun transitionTo(step: suspend () -> StepEffect<S>): StepEffect<S> =
      Persistence(newState, WorkflowAction.TransitionTo(step))

    fun pause(): StepEffect<S> = Persistence(newState, WorkflowAction.Pause)

    fun end(): StepEffect<S> = Persistence(newState, WorkflowAction.End)

    fun delete(): StepEffect<S> = Persistence(newState, WorkflowAction.Delete)
  }

  /**
   * Persists the state
   */
  fun updateState(newState: S?) = PersistenceBuilder(newState)

  /**
   * Does not persist the state
   */
  fun transitionTo(step: suspend () -> StepEffect<S>): StepEffect<S> = Action(WorkflowAction.TransitionTo(step))

  /**
   * Same actions as the PersistenceBuilder's, wrapped in Action instead of Persistence, so no
   * state goes with them.
   */
  fun pause(): StepEffect<S> = Action(WorkflowAction.Pause)

  fun end(): StepEffect<S> = Action(WorkflowAction.End)

  fun delete(): StepEffect<S> = Action(WorkflowAction.Delete)
}
