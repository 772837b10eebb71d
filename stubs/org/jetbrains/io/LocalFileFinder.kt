// Stands in for the platform's lookup of a local file by absolute path without touching unreachable roots.
package org.jetbrains.io

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object LocalFileFinder {
  fun findFile(path: String): VirtualFile? = if (File(path).exists()) LocalFileSystem.getInstance().refreshAndFindFileByPath(path) else null
}
