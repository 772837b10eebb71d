// Stands in for the IDE's breakpoint kinds (one singleton per class, see XDebuggerUtil) and the base of their settings.
package com.intellij.xdebugger.breakpoints

abstract class XBreakpointType<B : XBreakpoint<P>, P>(val id: String, val title: String) {
  open fun createProperties(): P? = null
}

open class XLineBreakpointType<P>(id: String, title: String) : XBreakpointType<XLineBreakpoint<P>, P>(id, title)

abstract class XBreakpointProperties<T>
