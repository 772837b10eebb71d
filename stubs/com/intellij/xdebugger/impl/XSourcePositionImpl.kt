// Stands in for the IDE's source position: offset computed from the file's document.
package com.intellij.xdebugger.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition

open class XSourcePositionImpl(override val file: VirtualFile, override val line: Int, column: Int = 0) : XSourcePosition {
  override val offset: Int by lazy {
    val document = FileDocumentManager.getInstance().getDocument(file)
    if (document == null || line >= document.lineCount) -1 else document.getLineStartOffset(line) + maxOf(column, 0)
  }

  override fun toString() = "${file.path}:${line + 1}"

  companion object {
    @JvmStatic
    fun create(file: VirtualFile?, line: Int): XSourcePositionImpl? = file?.let { XSourcePositionImpl(it, line) }
  }
}
