/*
 * Runs what the user types in the debugger console. The text is evaluated asynchronously and the
 * result or error is printed. The cached globals used for completion are reset after each
 * successful evaluation.
 */
package com.jetbrains.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.PromiseDebuggerEvaluator

/**
 * Evaluates the debugger console's input in the current frame, or in the global context when not suspended, and prints the result.
 */
class JavaScriptDebuggerConsoleExecuteActionHandler(private val debugProcess: JavaScriptDebugProcess<*>) : BaseConsoleExecuteActionHandler() {
  /**
   * Holds the VM's global variables offered for completion; its loader is reset after each
   * evaluation.
   */
  private val variables = GlobalVariablesHolder(debugProcess.debuggerViewSupport)

  /** The VM's global variables, for completion. */
  fun getCompletionVariants(): Promise<List<LookupElement>> = variables.getLookupElements()

  override fun execute(text: String, console: LanguageConsoleView) {
    // Uses the current frame's evaluator when it is a PromiseDebuggerEvaluator; otherwise, as when
    // no frame is suspended, it uses the global evaluator.
    val evaluator = debugProcess.getEvaluator() as? PromiseDebuggerEvaluator ?: debugProcess.globalEvaluator
    evaluator.evaluate(text, null)
      .done {
        // A script exception still resolves, with wasThrown set, and is printed as error output.
        // Only a rejected promise reaches the rejected branch, which prints the message or,
        // lacking one, the throwable itself.
        val contentType = if (it.wasThrown) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.NORMAL_OUTPUT
        // object values are stored with their console range, so hovering the printed text inspects them
        debugProcess.globalEvaluator.printAndStoreValueToInspect(it.value, text, contentType)
        // The closing newline uses the same content type as the value.
        console.print("\n", contentType)
        // the input may have defined globals
        variables.variablesLoader.reset()
      }
      .rejected { console.print("${it.message ?: it}\n", ConsoleViewContentType.ERROR_OUTPUT) }
  }
}
