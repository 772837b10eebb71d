// Stands in for the IDE's stack frame (source position, evaluator) and paused state, whose active frame is the current one.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator

abstract class XStackFrame {
  open val sourcePosition: XSourcePosition?
    get() = null

  open val evaluator: XDebuggerEvaluator?
    get() = null
}

abstract class XSuspendContext {
  open val activeFrame: XStackFrame?
    get() = null
}
