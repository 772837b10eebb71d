// Stands in for the script-debugger library's script loaded in a VM.
package org.jetbrains.debugger

import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.Url
import org.jetbrains.debugger.sourcemap.SourceMap

interface Script : UserDataHolder {
  enum class Type { NORMAL, NATIVE }

  val url: Url
  val type: Type
  var sourceMap: SourceMap?
}
