// Stands in for the IDE's console view: the printed text, kept in a document.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.DocumentImpl

open class ConsoleViewImpl : ConsoleView {
  val document = DocumentImpl("")
  var processHandler: ProcessHandler? = null
    private set

  val text: String
    get() = document.text

  override val contentSize: Int
    get() = document.textLength

  /**
   * Appends at once; the IDE's console buffers printed text and flushes it later.
   */
  override fun print(text: String, contentType: ConsoleViewContentType) = synchronized(document) { document.setText(document.text + text) }

  override fun clear() = document.setText("")

  override fun attachToProcess(processHandler: ProcessHandler) {
    this.processHandler = processHandler
  }
}
