// Stands in for the IDE's debug process (what a debugger back end offers its session) and its factory.
package com.intellij.xdebugger

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValueMarkerProvider
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.ui.XDebugTabLayouter

abstract class XDebugProcess(val session: XDebugSession) {
  val processHandler: ProcessHandler by lazy { doGetProcessHandler() }

  protected open fun doGetProcessHandler(): ProcessHandler = DefaultDebugProcessHandler()

  abstract fun getEditorsProvider(): XDebuggerEditorsProvider

  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()

  open fun createValueMarkerProvider(): XValueMarkerProvider<*, *>? = null

  open fun getSmartStepIntoHandler(): XSmartStepIntoHandler<*>? = null

  open fun getEvaluator(): XDebuggerEvaluator? = session.currentStackFrame?.evaluator

  open fun runToPosition(position: XSourcePosition) {
  }

  open fun stop() {
  }

  open fun createConsole(): ExecutionConsole = ConsoleViewImpl()

  open fun createTabLayouter() = XDebugTabLayouter()

  open fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
  }

  open fun onViewSettingsChanged() {
  }

  open fun onSteppingFiltersChanged() {
  }
}

fun interface XDebugProcessStarter {
  fun start(session: XDebugSession): XDebugProcess
}
