// Stands in for the script-debugger library's base debug process: VM commands, stepping state, breakpoint hits.
package org.jetbrains.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.util.Url
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.DefaultDebugProcessHandler
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.frame.SuspendContextImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean

abstract class DebugProcessImpl<C : VmConnection<*>>(session: XDebugSession,
                                                     val connection: C,
                                                     private val editorsProvider: XDebuggerEditorsProvider,
                                                     private val smartStepIntoHandler: XSmartStepIntoHandler<*>?,
                                                     val executionResult: ExecutionResult?) : XDebugProcess(session) {
  val urlToFileCache: ConcurrentMap<Url, VirtualFile> = ConcurrentHashMap()

  /** The step in progress, null when not stepping. */
  @Volatile var lastStep: StepAction? = null
  @Volatile var lastCallFrame: CallFrame? = null
  @Volatile var isForceStep = false
  @Volatile var disableDoNotStepIntoLibraries = false
  val repeatStepInto = AtomicBoolean()

  open val isVmStepOutCorrect: Boolean
    get() = true

  val vm: Vm?
    get() = connection.vm

  val realProcessHandler: ProcessHandler?
    get() = executionResult?.processHandler

  override fun getEditorsProvider() = editorsProvider

  override fun getSmartStepIntoHandler() = smartStepIntoHandler

  override fun doGetProcessHandler(): ProcessHandler = realProcessHandler ?: DefaultDebugProcessHandler()

  fun checkCanPerformCommands() = vm != null && connection.state.status == ConnectionStatus.CONNECTED

  open fun stopAsync(): Promise<*> = connection.detachAndClose()

  override fun stop() {
    stopAsync()
  }

  /** The rest of the stepping state is the caller's. */
  fun continueVm(stepAction: StepAction): Promise<*> {
    lastStep = if (stepAction == StepAction.CONTINUE) null else stepAction
    return vm?.suspendContextManager?.continueVm(stepAction) ?: resolvedPromise()
  }

  fun resume() {
    lastCallFrame = null
    continueVm(StepAction.CONTINUE)
  }

  fun startStepOver() = startStep(StepAction.OVER)

  fun startStepInto() = startStep(StepAction.IN)

  fun startForceStepInto() = startStep(StepAction.IN, true)

  fun startStepOut() = startStep(StepAction.OUT)

  private fun startStep(stepAction: StepAction, force: Boolean = false) {
    lastCallFrame = vm?.suspendContextManager?.context?.topFrame
    repeatStepInto.set(false)
    isForceStep = force
    continueVm(stepAction)
  }

  fun processBreakpoint(suspendContext: SuspendContext<*>, breakpoint: XBreakpoint<*>, xSuspendContext: SuspendContextImpl): Boolean {
    // Always passes null as the evaluated log expression; the library's processBreakpoint first
    // evaluates a breakpoint's log expression when it has one.
    val suspended = session.breakpointReached(breakpoint, null, xSuspendContext)
    if (suspended) setOverlay() else resume()
    return suspended
  }

  /** The host's "paused" hint: none here. */
  fun setOverlay() {
  }
}
