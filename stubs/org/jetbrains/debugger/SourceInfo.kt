// Stands in for the script-debugger library's source position of a frame, with column and function name.
package org.jetbrains.debugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.impl.XSourcePositionImpl

class SourceInfo(file: VirtualFile, line: Int, val column: Int = -1, val functionName: String? = null) : XSourcePositionImpl(file, line, column) {
  companion object {
    @JvmStatic
    fun create(functionName: String?, file: VirtualFile?, line: Int, column: Int) = file?.let { SourceInfo(it, line, column, functionName) }
  }
}
