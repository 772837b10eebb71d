// Stands in for the IDE's http settings: its timeouts, in milliseconds.
package com.intellij.util.net

object HttpConfigurable {
  /**
   * Fixed constants here, where the IDE's timeouts are user settings that can change.
   */
  const val CONNECTION_TIMEOUT = 10_000
  const val READ_TIMEOUT = 60_000
}
