/*
 * Wraps a VM suspend context with the process's view support and top-frame script and source info,
 * and snapshots value-marker reference ids.
 */
package com.jetbrains.javascript.debugger

import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.frame.SuspendContextImpl

class JavaScriptSuspendContext(debugProcess: JavaScriptDebugProcess<*>,
                               suspendContext: SuspendContext<*>,
                               topFrameScript: Script?,
                               topFrameSourceInfo: SourceInfo? = null) : SuspendContextImpl(suspendContext, debugProcess.debuggerViewSupport, topFrameScript, topFrameSourceInfo) {
  /**
   * Computed once when the context is built; null when the process has no value-marker provider.
   */
  val markersRefIds: ValueMarkersRefIds? = debugProcess.valueMarkerProvider?.computeRefIds()
}
