// Stands in for the platform's OS facts.
package com.intellij.openapi.util

object SystemInfoRt {
  private val osName = System.getProperty("os.name").lowercase()

  val isFileSystemCaseSensitive = !osName.startsWith("windows") && !osName.startsWith("mac")
}
