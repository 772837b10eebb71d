// Stands in for the IDE's debug session: what the debugger shows (position, errors, console, breakpoints).
package com.intellij.xdebugger

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import javax.swing.Icon

interface XDebugSession {
  val project: Project
  val sessionName: String
  val debugProcess: XDebugProcess
  val consoleView: ConsoleView
  val suspendContext: XSuspendContext?
  val currentStackFrame: XStackFrame?
  val isSuspended: Boolean
  val isStopped: Boolean

  fun setPauseActionSupported(isSupported: Boolean)

  fun initBreakpoints(): Boolean

  fun positionReached(suspendContext: XSuspendContext)

  /** Returns whether the session stays suspended. */
  fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean

  fun reportError(message: String)

  fun resume()

  fun stop()

  fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?)

  companion object {
    @JvmField val DATA_KEY: DataKey<XDebugSession> = DataKey.create("XDebugSessionTab.XDebugSession")
  }
}
