/*
 * Runs a state machine as a coroutine verticle: subclasses build Effect values with the DSL
 * entries effects() and stepEffects() and pass them to runEffect, which launches processEffect on
 * the verticle's context. A Persistence variant publishes a domain event from the new and previous
 * state, then replaces the held state. Control then follows WorkflowAction: TransitionTo runs the
 * next step and loops, Pause stops, and End and Delete invalidate the WorkflowKey entry. start
 * must finish before runEffect, since it sets vertxContext and the initial state.
 */
package com.gitee.cyleno.cqrs.workflow

import com.gitee.cyleno.cqrs.DomainEventKit
import com.gitee.cyleno.cqrs.ENTITY_ID_KEY
import com.gitee.cyleno.cqrs.consumer.MessageEnvelope.Companion.domainEvent
import com.gitee.cyleno.cqrs.internal.EffectBuilder
import com.gitee.cyleno.cqrs.internal.StepEffectBuilder
import com.gitee.cyleno.cqrs.internal.WorkflowKey
import com.gitee.cyleno.vertx.verticle.BaseCoroutineVerticle
import io.vertx.core.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 工作流核心实现
 *
 * 提供强类型的状态类支持
 *
 * @param S 状态类型
 */
abstract class Workflow<S : Any> : BaseCoroutineVerticle() {
    lateinit var vertxContext: Context
        private set

    val workflowId: String by lazy { config.getString(ENTITY_ID_KEY) }

    /** 当前状态（强类型） */
    private var _currentState: S? = null

    protected fun currentStateOrNull(): S? = _currentState

    protected fun currentState(): S {
        // Throws IllegalArgumentException while the state is null, e.g. when emptyState returned
        // null and no Persistence effect has yet set a state.
        return requireNotNull(_currentState)
    }

    /**
     * Holds only the most recently launched effect job, so runEffect can cancel it.
     */
    private var currentJob: Job? = null

    /** 空状态初始化，子类应该实现此方法来提供初始状态 */
    protected open suspend fun emptyState(): S? = null

    override suspend fun start() {
        super.start()
        vertxContext = vertx.getOrCreateContext()
        // The initial state comes from the subclass; the default null leaves currentState()
        // throwing until an effect persists a state.
        _currentState = emptyState()
    }

    /** 运行 Effect */
    protected fun runEffect(effect: Effect<S>) {
        // Cancelling and launching both happen on the verticle's context, so a newer effect
        // supersedes one still suspended inside a step.
        vertxContext.runOnContext {
            currentJob?.cancel()
            currentJob = launch {
                processEffect(effect)
            }
        }
    }

    /** 处理 Effect */
    suspend fun processEffect(effect: Effect<S>) {
        when (effect) {
            is Effect.Persistence -> {
                // The event is built before the assignment so domainEvent receives the new state
                // and the prior one; swapping these lines would pass the new state twice.
                DomainEventKit.publishEffect(domainEvent(effect.newState, _currentState))
                _currentState = effect.newState
                processTransitional(effect.next)
            }

            is Effect.Transitional -> {
                processTransitional(effect)
            }
        }
    }

    /** 处理 Transitional */
    private suspend fun processTransitional(transitional: Effect.Transitional<S>) {
        processAction(transitional.action)
    }

    /** 执行 Step */
    private suspend fun executeStep(step: suspend () -> StepEffect<S>) {
        // executeStep and processAction call each other, so a chain of TransitionTo steps runs in
        // one coroutine until a Pause, End or Delete action.
        when (val result = step()) {
            is StepEffect.Persistence -> {
                DomainEventKit.publishEffect(domainEvent(result.newState, _currentState))
                _currentState = result.newState
                processAction(result.next)
            }

            is StepEffect.Action -> {
                processAction(result.action)
            }
        }
    }

    /** 处理 WorkflowAction */
    private suspend fun processAction(action: WorkflowAction<S>) {
        when (action) {
            is WorkflowAction.TransitionTo<S> -> {
                executeStep(action.step)
            }

            // Leaves state untouched; the workflow waits for the next runEffect call.
            WorkflowAction.Pause -> {}
            WorkflowAction.End -> {
                // End and Delete take the same path here: both invalidate this workflow's key.
                WorkflowKey.invalidate(this)
            }

            WorkflowAction.Delete -> {
                WorkflowKey.invalidate(this)
            }
        }
    }

    /** 构建 Effect 的 DSL 入口 */
    protected fun effects(): EffectBuilder<S> {
        return EffectBuilder()
    }

    /** 构建 StepEffect 的 DSL 入口 */
    protected fun stepEffects(): StepEffectBuilder<S> {
        return StepEffectBuilder()
    }

    /** 获取当前状态或 null */
    suspend fun stateOrNull(): S? {
        // Wraps the protected accessors so code outside the subclass can read the state.
        return currentStateOrNull()
    }

    /** 获取当前状态 */
    suspend fun state(): S {
        return currentState()
    }

    /**
     * 工作流操作
     *
     * 表示工作流如何前进到下一个状态或步骤
     *
     * @param S 状态类型
     */
    sealed interface WorkflowAction<out S> {
        /** 跳转到下一步 */
        data class TransitionTo<S>(val step: suspend () -> StepEffect<S>) : WorkflowAction<S>

        /** 暂停工作流 */
        object Pause : WorkflowAction<Nothing>

        /** 结束工作流 */
        object End : WorkflowAction<Nothing>
        /** 删除工作流 */
        object Delete : WorkflowAction<Nothing>
    }

    /**
     * 效果
     *
     * @param S 状态类型
     */
    sealed interface Effect<out S> {
        /** 持久化，状态变更后执行下一步 */
        data class Persistence<S>(val newState: S?, val next: Transitional<S>) : Effect<S>

        /** 中转态 */
        data class Transitional<S>(val action: WorkflowAction<S>, val reply: Any? = null) : Effect<S>
    }

    /**
     * 步骤效果
     *
     * 步骤效果用于在步骤中返回
     *
     * @param S 状态类型
     */
    sealed interface StepEffect<out S> {
        /** 持久化，状态变更后执行下一步 */
        data class Persistence<S>(val newState: S?, val next: WorkflowAction<S>) : StepEffect<S>

        /** 执行动作 */
        data class Action<S>(val action: WorkflowAction<S>) : StepEffect<S>
    }
}
