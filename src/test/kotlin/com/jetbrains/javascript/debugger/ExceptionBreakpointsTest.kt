/*
 * Exception breakpoint tests. They cover the toolbar toggle, how registered breakpoints set the
 * VM's break-on-exception mode, and which breakpoint an exception matches. hit throws in the VM
 * and returns the newly reached breakpoint, resuming afterwards. When none is reached, it checks
 * that the VM ran on.
 */
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerUtil
import com.jetbrains.javascript.debugger.actions.ToggleExceptionBreakpointAction
import org.jetbrains.debugger.ExceptionCatchMode.ALL
import org.jetbrains.debugger.ExceptionCatchMode.NONE
import org.jetbrains.debugger.ExceptionCatchMode.UNCAUGHT
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StandInObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExceptionBreakpointsTest {
  private val type = XDebuggerUtil.getInstance().findBreakpointType(JavaScriptExceptionBreakpointType::class.java)

  /**
   * A null name makes a nameless breakpoint, and uncaughtOnly limits it to uncaught exceptions.
   */
  private fun DebuggerFixture.add(name: String?, uncaughtOnly: Boolean = false) =
    manager.breakpointManager.addBreakpoint(type, JavaScriptExceptionBreakpointProperties(name, uncaughtOnly))

  /** Throws [value]: the breakpoint the session stopped at, or null if the VM resumed. */
  private fun DebuggerFixture.hit(script: Script, value: Any?, uncaught: Boolean = false) = session.reachedBreakpoints.size.let { n ->
    vm.throwException(script, 0, 0, value, uncaught)
    // Only breakpoints reached after this throw count; resuming lets the next throw start from a
    // running VM.
    session.reachedBreakpoints.drop(n).singleOrNull().also { if (it == null) assertFalse(vm.isSuspended) else process.resume() }
  }

  @Test
  fun `the toolbar action turns breaking on exceptions on and off`() = DebuggerFixture().use { f ->
    val script = f.start().load(f.file("a.js", "throw new Error();\n"))
    val action = f.session.leftToolbar.childActions.filterIsInstance<ToggleExceptionBreakpointAction>().single()
    // The event has no project, only the session, so the action reaches the project through the
    // session.
    val event = AnActionEvent(null, mapOf(XDebugSession.DATA_KEY.name to f.session))
    // With none present, the first toggle adds a default breakpoint and the VM breaks on all
    // exceptions.
    action.actionPerformed(event)
    assertTrue(action.isSelected(event) && f.vm.breakOnExceptionMode == ALL)
    assertEquals(f.manager.breakpointManager.getBreakpoints(type), listOf(f.hit(script, StandInObject("Error", emptyMap()))))
    action.actionPerformed(event)
    // Toggling again disables it, so even an uncaught throw doesn't suspend.
    assertFalse(action.isSelected(event) || f.vm.throwException(script, 0, 0, "x", true))
  }

  @Test
  fun `registering widens the VM mode, unregistering recomputes it`() = DebuggerFixture().use { f ->
    f.start()
    // Adds nameless uncaught-only, nameless all, then E uncaught-only; the mode after each is
    // UNCAUGHT, ALL, ALL.
    val modes = listOf(null to true, null to false, "E" to true).map { f.add(it.first, it.second); f.vm.breakOnExceptionMode }
    // Removing in list order recomputes from those left: ALL, then UNCAUGHT with only E, then
    // NONE.
    val left = f.manager.breakpointManager.run { getBreakpoints(type).map { removeBreakpoint(it); f.vm.breakOnExceptionMode } }
    assertEquals(listOf(UNCAUGHT, ALL, ALL, ALL, UNCAUGHT, NONE), modes + left)
  }

  @Test
  fun `an exception matches by class name, name or type, else a nameless breakpoint`() = DebuggerFixture().use { f ->
    val s = f.start().load(f.file("a.js", "x();\n"))
    val typeError = f.add("TypeError", true)
    val myError = f.add("MyError")
    val error = StandInObject("TypeError", mapOf("name" to "TypeError"))
    // In order: an uncaught TypeError matches by class; a caught one misses the uncaught-only
    // breakpoint; the class MyError matches despite name E; type MyError matches; name E with type
    // MyError misses, as the name is checked; a bare string misses.
    val hits = listOf(f.hit(s, error, true), f.hit(s, error), f.hit(s, StandInObject("MyError", mapOf("name" to "E"))), f.hit(s, mapOf("type" to "MyError")),
                      f.hit(s, mapOf("type" to "MyError", "name" to "E")), f.hit(s, "MyError"))
    assertEquals(listOf(typeError, null, myError, myError, null, null), hits)
    val nameless = f.add(null)
    // The nameless breakpoint now catches what no named one matches, but a name of MyError still
    // picks myError.
    assertEquals(listOf(nameless, nameless, nameless, myError), listOf(42, mapOf("name" to "E"), error, mapOf("name" to "MyError")).map { f.hit(s, it) })
    val settings = JavaScriptDebuggerSettings.getInstance()
    // With library code skipped, a throw in node_modules stops at no breakpoint; finally restores
    // the setting.
    settings.isDoNotStepIntoLibraryCode = true
    try {
      assertNull(f.hit(f.load(f.file("node_modules/l.js", "")), 42))
    }
    finally {
      settings.isDoNotStepIntoLibraryCode = false
    }
  }
}
