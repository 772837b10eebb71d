// Stands in for the script-debugger library's evaluation: contexts, results and the promise-based evaluator.
package org.jetbrains.debugger

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.values.Value

interface EvaluateContext {
  fun evaluate(expression: String): Promise<EvaluateResult>

  /** The context whose objects belong to objectGroup, released together by releaseObjects. */
  fun withValueManager(objectGroup: String): EvaluateContext

  fun releaseObjects()
}

class EvaluateResult(val value: Value, val wasThrown: Boolean = false)

open class PromiseDebuggerEvaluator(protected val context: VariableContext) : XDebuggerEvaluator() {
  final override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
    try {
      evaluate(expression, expressionPosition)
        .done { callback.evaluated(VariableView(expression, it.value, context)) }
        .rejected { callback.errorOccurred(it.message ?: it.toString()) }
    }
    catch (e: Throwable) {
      callback.errorOccurred(e.message ?: e.toString())
    }
  }

  open fun evaluate(expression: String, expressionPosition: XSourcePosition?): Promise<EvaluateResult> = context.evaluateContext.evaluate(expression)
}
