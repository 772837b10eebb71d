// Stands in for the platform's URL helpers (data: URIs).
package com.intellij.util.io

import java.util.regex.Pattern

object URLUtil {
  // group 3: ";base64" or null; group 4: the payload as written
  val DATA_URI_PATTERN: Pattern = Pattern.compile("data:([^,;]+/[^,;]+)?(;charset=[^,;]+)?(;base64)?,(.*)", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)

  fun isDataUri(value: String) = value.startsWith("data:", true)
}
