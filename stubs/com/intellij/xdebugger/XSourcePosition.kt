// Stands in for the IDE's position in a source file (0-based line, document offset).
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  val file: VirtualFile
  val line: Int
  val offset: Int
}
