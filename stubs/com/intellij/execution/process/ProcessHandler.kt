// Stands in for the IDE's handle on a running process.
package com.intellij.execution.process

abstract class ProcessHandler {
  @Volatile var isProcessTerminated = false
    private set

  open fun destroyProcess() {
    isProcessTerminated = true
  }
}
