// Stands in for the script-debugger library's process handler that stops the session with the process.
package org.jetbrains.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.xdebugger.XDebugProcess

class ProcessHandlerWrapper(private val debugProcess: XDebugProcess, private val handler: ProcessHandler) : ProcessHandler() {
  override fun destroyProcess() {
    debugProcess.session.stop()
    handler.destroyProcess()
    super.destroyProcess()
  }
}
