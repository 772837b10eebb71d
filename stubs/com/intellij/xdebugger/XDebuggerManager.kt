// Stands in for the IDE's debugger manager of a project: its sessions and its breakpoints.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class XDebuggerManager private constructor(val project: Project) {
  val breakpointManager = XBreakpointManager(this)
  private val sessions = CopyOnWriteArrayList<XDebugSessionImpl>()

  val debugSessions: List<XDebugSessionImpl>
    get() = sessions

  /**
   * Opens no tab in this stub, unlike the platform's manager, which also shows a debugger tab for
   * the new session.
   */
  fun startSessionAndShowTab(sessionName: String, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSessionImpl(project, sessionName, this)
    session.start(starter)
    return session
  }

  fun <T : XDebugProcess> getDebugProcesses(processClass: Class<T>): List<T> = sessions.map { it.debugProcess }.filterIsInstance(processClass)

  internal fun sessionStarted(session: XDebugSessionImpl) = sessions.add(session)

  internal fun sessionStopped(session: XDebugSessionImpl) = sessions.remove(session)

  companion object {
    private val instances = ConcurrentHashMap<Project, XDebuggerManager>()

    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = instances.computeIfAbsent(project) { XDebuggerManager(it) }
  }
}
