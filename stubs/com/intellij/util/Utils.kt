// Stands in for the platform's small helpers: casts, arrays, Base64, stack traces, file names, a list and a yes/no/unsure value.
package com.intellij.util

import java.io.PrintWriter
import java.io.StringWriter

object ObjectUtils {
  fun <T> tryCast(obj: Any?, clazz: Class<T>): T? = if (clazz.isInstance(obj)) clazz.cast(obj) else null
}

object ArrayUtilRt {
  val EMPTY_INT_ARRAY = IntArray(0)
}

object Base64 {
  // Throws IllegalArgumentException on malformed input.
  fun decode(s: String): ByteArray = java.util.Base64.getDecoder().decode(s)
}

object ExceptionUtil {
  fun getThrowableText(t: Throwable) = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
}

object PathUtilRt {
  fun getFileName(path: String) = path.substring(maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
}

class SmartList<E> : ArrayList<E>()

enum class ThreeState { YES, NO, UNSURE }
