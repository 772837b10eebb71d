// Stands in for the IDE's message kinds.
package com.intellij.openapi.ui

class MessageType private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField
    val INFO = MessageType("INFO")
  }
}
