// Stands in for the script-debugger library's paused state of a VM: frames, hit breakpoints, exception.
package org.jetbrains.debugger

import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.values.Value

interface SuspendContext<T : CallFrame> {
  val topFrame: T?
  val script: Script?
  val state: SuspendState
  val exceptionData: ExceptionData?
  val breakpointsHit: List<Breakpoint>
  val hasUnresolvedBreakpointsHit: Boolean
}

enum class SuspendState { NORMAL, EXCEPTION }

enum class StepAction { CONTINUE, IN, OVER, OUT }

enum class ExceptionCatchMode { NONE, UNCAUGHT, ALL }

interface ExceptionData {
  val exceptionValue: Value?
  val isUncaught: ThreeState
}

/**
 * Only position, scopes and evaluation context are kept; the library's call frame declares more
 * members.
 */
interface CallFrame {
  val line: Int
  val column: Int
  val functionName: String?
  val variableScopes: List<Scope>
  val evaluateContext: EvaluateContext
}

interface SuspendContextManager {
  val context: SuspendContext<*>?

  fun continueVm(stepAction: StepAction): Promise<*>
}
