/*
 * Consumes the asynchronous breakpoint lookup for a pause. A null result resumes the VM through
 * the listener's process, and a breakpoint is processed against the captured context and script.
 * The suspend context is handed to ContextDependentAsyncResultConsumer, which ties the result to
 * that pause.
 */
package com.jetbrains.javascript.debugger

import com.intellij.xdebugger.breakpoints.XBreakpoint
import org.jetbrains.debugger.ContextDependentAsyncResultConsumer
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm

private class SuspendedBreakpointConsumer(suspendContext: SuspendContext<*>,
                                          private val listener: JavaScriptDebugProcess<*>.MyDebugEventListener,
                                          private val context: SuspendContext<*>,
                                          private val script: Script) : ContextDependentAsyncResultConsumer<XBreakpoint<*>>(suspendContext) {
  override fun consume(result: XBreakpoint<*>?, vm: Vm) {
    if (result == null) {
      listener.debugProcess.resume()
    }
    else {
      listener.debugProcess.processBreakpoint(context, result, script)
    }
  }
}
