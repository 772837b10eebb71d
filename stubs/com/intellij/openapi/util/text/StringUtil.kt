// Stands in for the platform's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  fun parseInt(string: String?, defaultValue: Int) = string?.toIntOrNull() ?: defaultValue

  fun equals(s1: CharSequence?, s2: CharSequence?) = s1.contentEquals(s2)

  fun unquoteString(s: String) = if (s.length >= 2 && (s[0] == '"' || s[0] == '\'') && s.last() == s[0]) s.substring(1, s.length - 1) else s
}
