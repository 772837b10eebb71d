// Stands in for the IDE's smart step into: the functions one may step into on a line.
package com.intellij.xdebugger.stepping

import com.intellij.xdebugger.XSourcePosition
import javax.swing.Icon

abstract class XSmartStepIntoHandler<V : XSmartStepIntoVariant> {
  abstract fun computeSmartStepVariants(position: XSourcePosition): List<V>

  open fun startStepInto(variant: V) {
  }
}

abstract class XSmartStepIntoVariant {
  abstract fun getText(): String

  open fun getIcon(): Icon? = null
}
