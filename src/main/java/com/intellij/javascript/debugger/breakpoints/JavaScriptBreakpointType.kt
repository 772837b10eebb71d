/*
 * Declares the JavaScript breakpoint types. One is a line breakpoint type with plain properties;
 * the other is an exception breakpoint type whose properties name the exception and say whether
 * only uncaught ones stop.
 */
package com.intellij.javascript.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/**
 * Line breakpoints carry no properties of their own; the example's main looks this type up by its
 * class through XDebuggerUtil.
 */
class JavaScriptBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>("javascript", "JavaScript Line Breakpoints")

class JavaScriptExceptionBreakpointType :
  XBreakpointType<XBreakpoint<JavaScriptExceptionBreakpointProperties>, JavaScriptExceptionBreakpointProperties>("javascript-exception",
                                                                                                                "JavaScript Exception Breakpoints") {
  /**
   * Every new exception breakpoint starts with no exception name and with caught exceptions
   * included.
   */
  override fun createProperties() = JavaScriptExceptionBreakpointProperties()
}

/** Breaks on the exceptions of class or name [exceptionName] (any if null), only uncaught ones if [uncaughtOnly]. */
class JavaScriptExceptionBreakpointProperties(var exceptionName: String? = null, var uncaughtOnly: Boolean = false) :
  XBreakpointProperties<JavaScriptExceptionBreakpointProperties>()
