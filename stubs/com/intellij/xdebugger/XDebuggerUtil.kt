// Stands in for the IDE's debugger utilities: the singleton of each breakpoint type.
package com.intellij.xdebugger

import com.intellij.xdebugger.breakpoints.XBreakpointType
import java.util.concurrent.ConcurrentHashMap

class XDebuggerUtil private constructor() {
  private val types = ConcurrentHashMap<Class<*>, XBreakpointType<*, *>>()

  /**
   * Builds each type by reflection, where the IDE returns the one registered as an extension.
   */
  fun <T : XBreakpointType<*, *>> findBreakpointType(typeClass: Class<T>): T =
    typeClass.cast(types.computeIfAbsent(typeClass) { typeClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance() })

  companion object {
    private val INSTANCE = XDebuggerUtil()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}
