// Stands in for the IDE's handler of text entered in a REPL console.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleViewContentType

abstract class BaseConsoleExecuteActionHandler(val preserveMarkup: Boolean = false) {
  fun runExecuteAction(console: LanguageConsoleView, text: String) {
    console.print(text + "\n", ConsoleViewContentType.USER_INPUT)
    execute(text, console)
  }

  protected abstract fun execute(text: String, console: LanguageConsoleView)
}
