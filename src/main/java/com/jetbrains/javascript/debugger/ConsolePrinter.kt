/*
 * Supports the debugger console. Its gutter tells the debug process when the console document is
 * cleared, and two small holders tie console offsets to source links and stored values, with
 * locking for access from several threads.
 */
package com.jetbrains.javascript.debugger

import com.intellij.execution.console.GutterContentProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import gnu.trove.TIntObjectHashMap

/**
 * The debugger console's gutter: clearing the console forgets the values printed to it.
 */
class ConsolePrinter(private val debugProcess: JavaScriptDebugProcess<*>, isLineRelationshipComputable: Boolean) : GutterContentProvider() {
  override fun documentCleared(editor: Editor) {
    // Forwarded so the process can drop what it keeps for text that is no longer in the console.
    debugProcess.consoleCleared()
  }
}

/** A console message's link to the source location ([line], [column]) at [position]. */
internal class Annotation(val position: XSourcePosition?, val line: Int, val column: Int) {
  /**
   * Valid only when position is non-null; a null position throws here.
   */
  val file: VirtualFile
    get() = position!!.file
}

/** Objects attached to console offsets. */
internal open class LineObjectMap<T> {
  /**
   * One value per console offset: a later add at the same offset replaces the earlier value.
   */
  private val offsetToValue = TIntObjectHashMap<T>()

  fun add(offset: Int, value: T) {
    // Every access locks the map itself, so adds and clears from different threads never
    // interleave.
    synchronized(offsetToValue) {
      offsetToValue.put(offset, value)
    }
  }

  open fun clear() {
    synchronized(offsetToValue) {
      offsetToValue.clear()
    }
  }
}
