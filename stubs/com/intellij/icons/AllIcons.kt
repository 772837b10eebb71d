// Stands in for the IDE's icon set: named blank icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class NamedIcon(private val name: String) : Icon {
  /**
   * Draws nothing, unlike the IDE's icons.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object Debugger {
    val Db_verified_breakpoint: Icon = NamedIcon("Db_verified_breakpoint")
  }
}
