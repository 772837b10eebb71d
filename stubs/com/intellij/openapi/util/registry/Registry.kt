// Stands in for the IDE's registry of tuning flags: a flag has its default unless a test set it.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, Boolean>()

  fun `is`(key: String, defaultValue: Boolean) = values[key] ?: defaultValue

  fun get(key: String) = RegistryValue(key)

  class RegistryValue internal constructor(private val key: String) {
    fun setValue(value: Boolean) {
      values[key] = value
    }

    fun resetToDefault() {
      values.remove(key)
    }
  }
}
