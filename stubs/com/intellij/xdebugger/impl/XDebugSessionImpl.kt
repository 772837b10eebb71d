// Stands in for the IDE's debug session: records what a real session would show, for the start and the tests.
package com.intellij.xdebugger.impl

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.ui.XDebugTabLayouter
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class XDebugSessionImpl(override val project: Project, override val sessionName: String, private val manager: XDebuggerManager) : XDebugSession {
  override lateinit var debugProcess: XDebugProcess
    private set
  override lateinit var consoleView: ConsoleView
    private set
  lateinit var tabLayouter: XDebugTabLayouter
    private set
  val leftToolbar = DefaultActionGroup()
  val topToolbar = DefaultActionGroup()
  val settings = DefaultActionGroup()

  val reachedPositions = CopyOnWriteArrayList<XSuspendContext>()
  val reachedBreakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()
  val errors = CopyOnWriteArrayList<String>()
  val breakpointPresentations = CopyOnWriteArrayList<Pair<XLineBreakpoint<*>, String?>>()
  var isPauseActionSupported = false
    private set
  var breakpointsInitialized = false
    private set
  private val handlers by lazy { debugProcess.getBreakpointHandlers() }

  @Volatile override var suspendContext: XSuspendContext? = null
    private set
  override val currentStackFrame get() = suspendContext?.activeFrame
  override val isSuspended get() = suspendContext != null
  @Volatile override var isStopped = false
    private set

  internal fun start(starter: XDebugProcessStarter) {
    debugProcess = starter.start(this)
    manager.sessionStarted(this)
    if (breakpointsInitialized) registerBreakpoints()
    consoleView = debugProcess.createConsole() as? ConsoleView ?: ConsoleViewImpl()
    tabLayouter = debugProcess.createTabLayouter()
    debugProcess.registerAdditionalActions(leftToolbar, topToolbar, settings)
  }

  override fun setPauseActionSupported(isSupported: Boolean) {
    isPauseActionSupported = isSupported
  }

  // The process may ask while it is being created; its breakpoints are then registered once it is.
  override fun initBreakpoints(): Boolean {
    breakpointsInitialized = true
    if (::debugProcess.isInitialized) registerBreakpoints()
    return true
  }

  private fun registerBreakpoints() = manager.breakpointManager.allBreakpoints.filter { it.isEnabled }.forEach { breakpointChanged(it, true, false) }

  internal fun breakpointChanged(breakpoint: XBreakpoint<*>, register: Boolean, temporary: Boolean) {
    if (!breakpointsInitialized || isStopped || !::debugProcess.isInitialized) return
    for (handler in handlers) {
      if (handler.breakpointTypeClass.isInstance(breakpoint.type)) {
        @Suppress("UNCHECKED_CAST")
        handler as XBreakpointHandler<XBreakpoint<*>>
        if (register) handler.registerBreakpoint(breakpoint) else handler.unregisterBreakpoint(breakpoint, temporary)
      }
    }
  }

  override fun positionReached(suspendContext: XSuspendContext) {
    this.suspendContext = suspendContext
    reachedPositions.add(suspendContext)
  }

  /**
   * Always records the stop and stays suspended; the IDE's session applies the breakpoint's
   * condition and suspend policy and can return false.
   */
  override fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean {
    reachedBreakpoints.add(breakpoint)
    positionReached(suspendContext)
    return true
  }

  /**
   * Only records the message, where the IDE's session shows it to the user as an error
   * notification.
   */
  override fun reportError(message: String) {
    errors.add(message)
  }

  /**
   * Only clears the suspend context; the IDE's session also asks the debug process to resume.
   */
  override fun resume() {
    suspendContext = null
  }

  override fun stop() {
    if (isStopped) return
    debugProcess.stop()
    isStopped = true
    suspendContext = null
    debugProcess.processHandler.destroyProcess()
    manager.sessionStopped(this)
  }

  /**
   * The icon is ignored here; only the breakpoint and its error message are kept.
   */
  override fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?) {
    breakpointPresentations.add(breakpoint to errorMessage)
  }
}
