// Stands in for the IDE's expression evaluator of a frame or of the VM, and the provider of expression editors.
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue

abstract class XDebuggerEvaluator {
  abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)

  open fun getExpressionInfoAtOffset(project: Project, document: Document, offset: Int, sideEffectsAllowed: Boolean): ExpressionInfo? = null

  interface XEvaluationCallback {
    fun evaluated(result: XValue)

    fun errorOccurred(errorMessage: String)
  }
}

abstract class XDebuggerEditorsProvider
