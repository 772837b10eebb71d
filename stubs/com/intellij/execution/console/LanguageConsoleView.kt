// Stands in for the IDE's REPL console: a console with a history viewer and an input line.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.editor.Editor

interface LanguageConsoleView : ConsoleView {
  /** Shows the printed text; its document offsets are the console's content offsets. */
  val historyViewer: Editor
  var isEditable: Boolean
}
