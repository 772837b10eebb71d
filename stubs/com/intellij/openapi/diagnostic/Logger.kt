// Stands in for the platform's logger: warnings and errors go to stderr (never thrown), info is dropped, debug is off.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  open val isDebugEnabled: Boolean get() = false

  fun debug(message: String?) {
    if (isDebugEnabled) log("DEBUG", message, null)
  }

  fun info(message: Any?) {}

  @JvmOverloads
  fun warn(message: Any?, t: Throwable? = null) = log("WARN", message, t)

  @JvmOverloads
  fun error(message: Any?, t: Throwable? = null) = log("ERROR", message, t)

  fun assertTrue(value: Boolean) = value.also { if (!it) error("Assertion failed") }

  private fun log(level: String, message: Any?, t: Throwable?) {
    System.err.println("$level [$category] ${if (message is Throwable) message.message else message}")
    (t ?: message as? Throwable)?.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>) = Logger(category.name)

    fun getInstance(category: String) = Logger(category)
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

class Attachment(val path: String, val content: String)

class IdeaLoggingEvent(val message: String, val details: String, val attachments: List<Attachment>) {
  override fun toString() = "$message\n$details"
}
