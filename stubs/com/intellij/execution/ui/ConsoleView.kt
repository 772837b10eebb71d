// Stands in for the IDE's console of a run, its text console view and output kinds.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler

interface ExecutionConsole

interface ConsoleView : ExecutionConsole {
  val contentSize: Int

  fun print(text: String, contentType: ConsoleViewContentType)

  fun clear()

  fun attachToProcess(processHandler: ProcessHandler)
}

class ConsoleViewContentType(val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT")
    @JvmField val USER_INPUT = ConsoleViewContentType("USER_INPUT")
  }
}
