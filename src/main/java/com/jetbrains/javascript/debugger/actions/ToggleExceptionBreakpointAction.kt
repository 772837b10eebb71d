/*
 * Toolbar toggle over the project's JavaScript exception breakpoints. It is selected while any of
 * them is enabled. Setting it enables or disables all of them, and turning it on with none present
 * adds one with default properties. The project comes from the event's debug session, else from
 * the event itself.
 */
package com.jetbrains.javascript.debugger.actions

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil

/**
 * Breaks on exceptions or not: enables or disables the JavaScript exception breakpoints, adding a default one if there is none.
 */
class ToggleExceptionBreakpointAction : ToggleAction() {
  /**
   * Unselected when there is no project or no exception breakpoint.
   */
  override fun isSelected(e: AnActionEvent) = getBreakpoints(e)?.any { it.isEnabled } ?: false

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // No project means there is nothing to change.
    val breakpoints = getBreakpoints(e) ?: return
    if (breakpoints.isNotEmpty()) {
      breakpoints.forEach { it.isEnabled = state }
    }
    else if (state) {
      // The manager is non-null here, since getBreakpoints returned non-null only through it.
      val type = exceptionBreakpointType
      breakpointManager(e)!!.addBreakpoint(type, type.createProperties())
    }
  }

  private val exceptionBreakpointType
    get() = XDebuggerUtil.getInstance().findBreakpointType(JavaScriptExceptionBreakpointType::class.java)

  private fun breakpointManager(e: AnActionEvent) = (e.getData(XDebugSession.DATA_KEY)?.project ?: e.project)?.let {
    XDebuggerManager.getInstance(it).breakpointManager
  }

  private fun getBreakpoints(e: AnActionEvent) = breakpointManager(e)?.getBreakpoints(exceptionBreakpointType)
}
