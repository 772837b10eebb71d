// Stands in for the platform's path and file helpers.
package com.intellij.openapi.util.io

import com.intellij.openapi.util.SystemInfoRt
import java.io.Reader

object FileUtilRt {
  fun toSystemIndependentName(path: String) = path.replace('\\', '/')
}

object FileUtil {
  // Segment-aware: "/a" is an ancestor of "/a/b" but not of "/ab"; strict excludes the path itself.
  fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
    val a = FileUtilRt.toSystemIndependentName(ancestor).trimEnd('/')
    val f = FileUtilRt.toSystemIndependentName(file).trimEnd('/')
    val ignoreCase = !SystemInfoRt.isFileSystemCaseSensitive
    return if (f.equals(a, ignoreCase)) !strict else f.startsWith("$a/", ignoreCase)
  }

  fun adaptiveLoadText(reader: Reader): CharArray = reader.readText().toCharArray()
}
