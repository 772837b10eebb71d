// Stands in for the script-debugger library's paused state as the session sees it; the top frame is the active one.
package org.jetbrains.debugger.frame

import com.intellij.xdebugger.frame.XSuspendContext
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext

open class SuspendContextImpl(val suspendContext: SuspendContext<*>, viewSupport: DebuggerViewSupport, topFrameScript: Script?, topFrameSourceInfo: SourceInfo?) : XSuspendContext() {
  override val activeFrame: CallFrameView? by lazy {
    suspendContext.topFrame?.let { CallFrameView(it, viewSupport, topFrameScript, topFrameSourceInfo) }
  }
}
