// Stands in for the IDE's breakpoint manager of a project; changes reach the sessions' breakpoint handlers.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XSourcePositionImpl
import java.util.concurrent.CopyOnWriteArrayList

class XBreakpointManager internal constructor(private val debuggerManager: XDebuggerManager) {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()

  val allBreakpoints: List<XBreakpoint<*>>
    get() = breakpoints

  fun <P> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P? = null): XLineBreakpoint<P> =
    add(XLineBreakpointImpl(type, properties, fileUrl, line))

  @Suppress("UNCHECKED_CAST")
  fun <B : XBreakpoint<P>, P> addBreakpoint(type: XBreakpointType<B, P>, properties: P?): B = add(XBreakpointImpl(type, properties) as B)

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (breakpoints.remove(breakpoint) && breakpoint.isEnabled) changed(breakpoint, false, false)
  }

  @Suppress("UNCHECKED_CAST")
  fun <B : XBreakpoint<*>> getBreakpoints(type: XBreakpointType<B, *>): List<B> = breakpoints.filter { it.type === type } as List<B>

  private fun <B : XBreakpoint<*>> add(breakpoint: B): B {
    breakpoints.add(breakpoint)
    changed(breakpoint, true, false)
    return breakpoint
  }

  /**
   * Calls each session in this manager's list directly and at once, whereas the platform's manager
   * publishes breakpoint events that sessions receive as listeners.
   */
  private fun changed(breakpoint: XBreakpoint<*>, register: Boolean, temporary: Boolean) {
    debuggerManager.debugSessions.forEach { it.breakpointChanged(breakpoint, register, temporary) }
  }

  private open inner class XBreakpointImpl<P>(private val type: XBreakpointType<*, P>, private val properties: P?) : XBreakpoint<P> {
    @Volatile private var enabled = true

    override fun getType() = type

    @Suppress("UNCHECKED_CAST")
    override fun getProperties() = properties as P

    override fun isEnabled() = enabled

    // Disabling unregisters temporarily: the handler may keep the breakpoint pending.
    override fun setEnabled(enabled: Boolean) {
      if (this.enabled == enabled) return
      this.enabled = enabled
      if (breakpoints.contains(this)) changed(this, enabled, !enabled)
    }

    override fun getSourcePosition(): XSourcePosition? = null
  }

  private inner class XLineBreakpointImpl<P>(type: XLineBreakpointType<P>, properties: P?, private val fileUrl: String, private val line: Int)
    : XBreakpointImpl<P>(type, properties), XLineBreakpoint<P> {
    override fun getFileUrl() = fileUrl

    override fun getLine() = line

    override fun getSourcePosition(): XSourcePosition? = XSourcePositionImpl.create(VirtualFileManager.getInstance().findFileByUrl(fileUrl), line)

    override fun toString() = "$fileUrl:${line + 1}"
  }
}
