// Stands in for the IDE's result of running a program: its console and process handler.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole

interface ExecutionResult {
  val executionConsole: ExecutionConsole
  val processHandler: ProcessHandler?
}
