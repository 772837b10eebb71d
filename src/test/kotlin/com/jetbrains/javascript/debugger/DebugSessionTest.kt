/*
 * Session-level tests over the fixture's V8 debug process and StandInVm. Breakpoints reach the VM
 * only once it connects and are removed on stop, and a dropped connection disconnects. Enabling,
 * disabling and removing IDE breakpoints changes the VM's breakpoints. Browser URLs become
 * case-insensitive regexps, while run to cursor uses a temporary breakpoint. A pause counts as a
 * hit only at an IDE breakpoint. Each test owns its fixture and closes it through use.
 */
package com.jetbrains.javascript.debugger

import com.google.common.collect.HashBiMap
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.javascript.debugger.execution.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.impl.JSDebugTabLayouter
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.javascript.debugger.actions.ToggleExceptionBreakpointAction
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.SourceInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DebugSessionTest {
  @Test
  fun `session sets breakpoints once connected and removes them on stop`() = DebuggerFixture().use { f ->
    val file = f.file("a.js", "var a = 1;\nvar b = 2;\n")
    f.lineBreakpoint(file, 1)
    f.start(connect = false)
    // Before the connection opens there is no VM and breakpoints are not initialized, so nothing
    // has been sent.
    assertTrue(f.connection.vm == null && !f.session.breakpointsInitialized)
    val vm = f.connection.open()
    // The Node.js finder gives a path regexp target anchored with ^ by createFilePathRegExp.
    val target = vm.breakpoints.single().target as ScriptRegExpBreakpointTarget
    assertTrue(target.toString().startsWith("^") && target.toString().match(file.path))
    assertTrue(f.session.consoleView is LanguageConsoleView)
    assertTrue(f.session.tabLayouter is JSDebugTabLayouter)
    assertTrue(f.session.leftToolbar.childActions.any { it is ToggleExceptionBreakpointAction })

    // Stopping clears the VM's breakpoints, disconnects and makes the console read-only.
    f.session.stop()
    assertTrue(vm.breakpoints.isEmpty())
    assertEquals(ConnectionStatus.DISCONNECTED, f.connection.state.status)
    assertFalse((f.session.consoleView as LanguageConsoleView).isEditable)
  }

  @Test
  fun `unexpected disconnect closes the connection`() = DebuggerFixture().use { f ->
    f.start().connection.drop()
    assertEquals(ConnectionStatus.DISCONNECTED, f.connection.state.status)
    assertTrue(f.connection.vm == null)
  }

  @Test
  fun `removing or disabling the IDE breakpoint removes the VM breakpoint`() = DebuggerFixture().use { f ->
    val file = f.file("a.js", "var a = 1;\n")
    f.start()
    val breakpoint = f.lineBreakpoint(file, 0)
    // Disabling removes the VM breakpoint, and enabling sets it again.
    breakpoint.isEnabled = false
    assertTrue(f.vm.breakpoints.isEmpty())
    breakpoint.isEnabled = true
    assertEquals(1, f.vm.breakpoints.size)
    f.manager.breakpointManager.removeBreakpoint(breakpoint)
    assertTrue(f.vm.breakpoints.isEmpty())
  }

  @Test
  fun `browser breakpoint targets a case-insensitive url regexp, a temporary one the script name`() = DebuggerFixture().use { f ->
    val file = f.file("App.js", "var a = 1;\nvar b = 2;\n")
    f.start(RemoteDebuggingFileFinder(HashBiMap.create(mapOf("http://localhost:8080" to f.project.baseDir!!))))
    try {
      // The property only needs to hold while the breakpoint is built; finally clears it so other
      // tests aren't affected.
      System.setProperty("js.debug.url.case.sensitive", "false")
      f.lineBreakpoint(file, 0)
    }
    finally {
      System.clearProperty("js.debug.url.case.sensitive")
    }
    val regExp = f.vm.breakpoints.single().target.toString()
    assertTrue(regExp.endsWith("/[aA][pP][pP]\\.[jJ][sS]" + PATTERN_PARAMETERS_POSTFIX) && regExp.match("http://localhost:8080/app.JS?v=1"))
    // Run to cursor instead adds a script-name target with the exact URL.
    f.process.runToPosition(XSourcePositionImpl(file, 1))
    assertEquals("http://localhost:8080/App.js", f.vm.breakpoints.map { it.target }.filterIsInstance<BreakpointTarget.ScriptName>().single().toString())
  }

  @Test
  fun `run to cursor sets a temporary breakpoint, unmapped source reports an error`() = DebuggerFixture().use { f ->
    val file = f.file("a.js", "var a = 1;\nvar b = 2;\n")
    val source = f.file("b.ts", "let b = 2;\n")
    f.start()
    val script = f.load(file)
    f.vm.pause(script, 0, 0)
    f.process.runToPosition(XSourcePositionImpl(file, 1))
    assertFalse(f.vm.isSuspended)
    // This pause is at the temporary breakpoint, so the session suspends.
    f.vm.pause(script, 1, 0)
    assertTrue(f.session.isSuspended)

    // No loaded script maps b.ts, so no location is found and an error is reported.
    f.process.runToPosition(XSourcePositionImpl(source, 0))
    assertTrue(f.session.errors.single().startsWith("Cannot run to location"))
  }

  @Test
  fun `pause on an IDE breakpoint is shown, others resume`() = DebuggerFixture().use { f ->
    val file = f.file("a.js", "function f() {\n  return 1;\n}\n")
    f.start()
    val script = f.load(file)
    val breakpoint = f.lineBreakpoint(file, 1)
    // The VM's anonymous function name is shown as an empty function name in the source position.
    f.vm.pause(script, 1, 2, functionName = "(anonymous function)")
    assertSame(breakpoint, f.session.reachedBreakpoints.single())
    assertSame(breakpoint, f.session.breakpointPresentations.single().first)
    val position = f.session.currentStackFrame!!.sourcePosition as SourceInfo
    assertEquals(file to 1, position.file to position.line)
    assertEquals("", position.functionName)

    f.process.resume()
    // This breakpoint exists only in the VM. Pausing there resumes at once, and reachedPositions
    // keeps only the earlier pause.
    f.vm.breakpointManager.setBreakpoint(BreakpointTarget.ScriptId(script), 0)
    f.vm.pause(script, 0, 0)
    assertFalse(f.vm.isSuspended)
    assertEquals(1, f.session.reachedPositions.size)
  }
}
