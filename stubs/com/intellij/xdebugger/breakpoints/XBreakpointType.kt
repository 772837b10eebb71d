// Stands in for the IDE's breakpoint kinds (one singleton per class, see XDebuggerUtil) and the base of their settings.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.vfs.VirtualFile

abstract class XBreakpointType<B : XBreakpoint<P>, P>(val id: String, val title: String) {
  open fun createProperties(): P? = null
}

open class XLineBreakpointType<P>(id: String, title: String) : XBreakpointType<XLineBreakpoint<P>, P>(id, title) {
  open fun createBreakpointProperties(file: VirtualFile, line: Int): P? = null
}

abstract class XBreakpointProperties<T>
