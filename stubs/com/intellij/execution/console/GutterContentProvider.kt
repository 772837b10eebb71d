// Stands in for the IDE's provider of a console's gutter; told when the console is cleared.
package com.intellij.execution.console

import com.intellij.openapi.editor.Editor

abstract class GutterContentProvider {
  open fun documentCleared(editor: Editor) {
  }
}
