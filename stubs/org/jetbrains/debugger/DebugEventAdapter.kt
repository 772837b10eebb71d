// Stands in for the script-debugger library's listener of VM events.
package org.jetbrains.debugger

open class DebugEventAdapter {
  open fun suspended(context: SuspendContext<*>) {
  }

  open fun resumed() {
  }

  open fun scriptAdded(script: Script, sourceMapUrl: String?) {
  }

  open fun scriptRemoved(script: Script) {
  }

  open fun scriptsCleared() {
  }

  open fun errorOccurred(errorMessage: String) {
  }

  open fun disconnected() {
  }
}
