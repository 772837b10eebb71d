/*
 * Evaluates console expressions in the VM's global context and keeps a record of which console
 * text ranges hold printed object values. printAndStoreValueToInspect prints a value and, for
 * objects, stores the object with its console offset range. evaluate checks that record first, so
 * a request from inside such a range gets the stored object without a VM round trip. Both methods
 * lock on the shared values list before touching it.
 */
package com.jetbrains.javascript.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.javascript.debugger.scripts.VmScriptFile
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.VariableContextBase
import org.jetbrains.debugger.getObjectValueDescription
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value

/**
 * The evaluate context is fetched from the current VM on every access, not captured here. A
 * missing VM or a VM without a global context throws IllegalStateException when an evaluation
 * runs, not when the evaluator is built.
 */
internal class GlobalEvaluator(private val viewSupport: DebuggerViewSupport) :
        ChromeEvaluator(object : VariableContextBase() {
          override val viewSupport: DebuggerViewSupport
            get() = viewSupport

          override val evaluateContext: EvaluateContext
            get() {
              val vm = viewSupport.vm
              val evaluateContext = vm?.evaluateContext
              if (evaluateContext == null) {
                throw IllegalStateException("global evaluation context is null, vm ${vm}, vm class ${vm?.javaClass?.name}")
              }
              return evaluateContext
            }

          override fun watchableAsEvaluationExpression() = false
        }) {
  // Each entry pairs the expression, or the object description when the expression is null, with
  // the object, keyed by its console offset range.
  val values = SegmentList.SegmentListWithData<Pair<String, ObjectValue>>()

  fun printAndStoreValueToInspect(value: Value, expression: String?, contentType: ConsoleViewContentType) {
    val debugProcess = getDebugProcess(context)
    val console = debugProcess.session.consoleView
    val valueString = if (value is ObjectValue) {
      val valueString = getObjectValueDescription(value)
      synchronized(values) {
        // The range starts at the console's current size, where the following print places the
        // description. For example, a size of 120 and the description "Object" give the range 120
        // to 126.
        val start = console.contentSize
        values.add((expression ?: valueString) to value, start, start + valueString.length)
      }
      valueString
    }
    else {
      // Non-object values are only printed and never stored, so their console text cannot be
      // inspected later.
      value.valueString!!
    }
    console.print(valueString, contentType)
  }

  override fun evaluate(expression: String, expressionPosition: XSourcePosition?): Promise<EvaluateResult> {
    if (expressionPosition != null) {
      val file = expressionPosition.file
      // Only positions in in-memory files other than VM script files are looked up as console
      // text. Any other position, or an offset outside every stored range, goes to the VM through
      // the superclass.
      if (file is LightVirtualFile && file !is VmScriptFile) {
        val value = synchronized(values) { values.getValueByOffset(expressionPosition.offset)?.second }
        if (value != null) {
          return resolvedPromise(EvaluateResult(value))
        }
      }
    }
    return super.evaluate(expression, expressionPosition)
  }
}
