// Stands in for the IDE's hook by which a debug process learns of the breakpoints of one type.
package com.intellij.xdebugger.breakpoints

abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<*>) {
  abstract fun registerBreakpoint(breakpoint: B)

  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
