// Stands in for the script-debugger library's VM interface and its script table.
package org.jetbrains.debugger

import com.intellij.util.Url
import org.jetbrains.concurrency.Promise

const val VM_SCHEME = "vm"

interface Vm {
  val scriptManager: ScriptManager
  val suspendContextManager: SuspendContextManager
  val breakpointManager: BreakpointManager
  /** The global evaluation context; null when the VM has none. */
  val evaluateContext: EvaluateContext?

  fun setBreakOnException(mode: ExceptionCatchMode): Promise<*>
}

interface ScriptManager {
  fun forEachScript(scriptProcessor: (Script) -> Boolean)

  fun findScriptById(id: String): Script?

  fun findScriptByUrl(url: String): Script?

  fun findScriptByUrl(url: Url): Script?

  fun getScript(frame: CallFrame): Script?

  fun getSource(script: Script): Promise<String>
}
