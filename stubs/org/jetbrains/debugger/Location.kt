// Stands in for the script-debugger library's raw VM location (0-based line, column -1 when unknown).
package org.jetbrains.debugger

import com.intellij.util.Url

class Location private constructor(private val script: Script?, val url: Url, val line: Int, val column: Int) {
  constructor(url: Url, line: Int, column: Int = -1) : this(null, url, line, column)

  constructor(script: Script, line: Int, column: Int) : this(script, script.url, line, column)

  fun getScript() = script

  fun withoutColumn() = Location(script, url, line, -1)

  override fun toString() = "$url:$line:$column"
}
