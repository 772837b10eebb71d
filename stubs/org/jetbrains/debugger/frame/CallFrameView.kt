// Stands in for the script-debugger library's stack frame shown by the session.
package org.jetbrains.debugger.frame

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.MemberFilter
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.VariableContext

class CallFrameView(val callFrame: CallFrame, override val viewSupport: DebuggerViewSupport, val script: Script?, sourceInfo: SourceInfo? = null) : XStackFrame(), VariableContext {
  override val sourcePosition: XSourcePosition? by lazy {
    sourceInfo ?: script?.let { viewSupport.getSourceInfo(callFrame.functionName, it, callFrame.line, callFrame.column) }
  }

  override val evaluator: XDebuggerEvaluator by lazy { viewSupport.createFrameEvaluator(this) }

  override val evaluateContext: EvaluateContext
    get() = callFrame.evaluateContext

  override fun watchableAsEvaluationExpression() = true

  fun getMemberFilter(scope: Scope): Promise<MemberFilter> = viewSupport.getMemberFilter(this)
}
