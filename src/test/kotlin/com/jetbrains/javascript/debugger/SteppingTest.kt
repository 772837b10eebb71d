/*
 * Tests stepping in the JavaScript debugger: plain step into, out and over, smart step into a
 * chosen call, steps that skip filtered, library and native scripts, and breakpoints that end a
 * step. pauseAt pauses the fixture's VM and returns null when the session shows the stop, or else
 * the step action the process sent to move on. A stop is therefore shown exactly when pauseAt
 * gives null. Tests change the shared debugger settings and a registry flag, which reset restores
 * after each test.
 */
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Urls
import com.intellij.xdebugger.impl.XSourcePositionImpl
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StepAction.CONTINUE
import org.jetbrains.debugger.StepAction.IN
import org.jetbrains.debugger.StepAction.OUT
import org.jetbrains.debugger.StepAction.OVER
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** Pauses the VM: null if the session shows the pause, else the step the VM went on with. */
private fun DebuggerFixture.pauseAt(script: Script, line: Int, column: Int = 0) = vm.pause(script, line, column).let { if (session.isSuspended) null else vm.lastStepAction }

class SteppingTest {
  /**
   * Shared settings instance; changes made here outlive the test unless reset restores them.
   */
  private val settings = JavaScriptDebuggerSettings.getInstance()
  /**
   * When this flag is set, steps resume out of native scripts; the filtering test clears it to
   * check the other case.
   */
  private val skipNative = Registry.get("js.debugger.skip.native.scripts")

  @AfterEach
  fun reset() {
    // Puts back every setting the tests change, so filters from one test do not affect the next.
    settings.steppingFilters = emptyList()
    settings.isDoNotStepIntoLibraryCode = false
    skipNative.resetToDefault()
  }

  @Test
  fun `step into, out and over show the next pause`() = DebuggerFixture().use { f ->
    val script = f.start().load(f.file("a.js", "function f() {\n  return 1;\n}\nf();\nf();\n"))
    f.pauseAt(script, 3)
    val steps = listOf(f.process::startStepInto to 1, f.process::startStepOut to 3, f.process::startStepOver to 4)
    assertEquals(listOf(IN, OUT, OVER), steps.map { (step, line) -> step(); f.vm.lastStepAction.also { assertNull(f.pauseAt(script, line, 3)) } })
  }

  @Test
  fun `smart step into stops in the chosen function of that file`() = DebuggerFixture().use { f ->
    val text = "function one() {\n  return 1;\n}\nfunction twice(x) {\n  return 2 * x;\n}\ntwice(one());\n"
    val file = f.file("a.js", text)
    val script = f.start().load(file)
    val other = f.load(f.file("b.js", text))
    f.pauseAt(script, 6)
    val handler = f.process.getSmartStepIntoHandler() as JavaScriptSmartStepIntoHandler
    handler.startStepInto(handler.computeSmartStepVariants(XSourcePositionImpl(file, 6)).single { it.getText() == "twice" })
    // The stop inside one is stepped out of, the stop at the same place in b.js is stepped into
    // further, and only twice in a.js is shown.
    assertEquals(listOf(OUT, IN, null), listOf(f.pauseAt(script, 1, 2), f.pauseAt(other, 4, 2), f.pauseAt(script, 4, 2)))
    f.process.startStepOut()
    assertNull(f.pauseAt(script, 6, 10))
  }

  @Test
  fun `steps skip filtered and library scripts and a same-line stop, resume in native ones`() = DebuggerFixture().use { f ->
    val main = f.start().load(f.file("a.js", "a(); b();\nc();\n"))
    val native = f.vm.loadScript(Urls.newFromEncoded("native://n/n.js"), "", Script.Type.NATIVE)
    val out = Files.createTempDirectory("out").toFile()
    try {
      // Maps y.js to y.ts, so y.js counts as mapped source code.
      File(out, "y.js.map").writeText("""{"version":3,"sources":["y.ts"],"mappings":"AAAA;AAAA"}""")
      val (x, y) = listOf("x.js" to "", "y.js" to "//# sourceMappingURL=y.js.map").map { (name, text) ->
        f.load(LocalFileSystem.getInstance().refreshAndFindFileByPath(File(out, name).also { it.writeText(text) }.path)!!)
      }
      val filtered = f.vm.loadScript(Urls.newFromEncoded("http://h/x%20y.js?v=1"), "")
      // The filter is written with a decoded space and no query, yet the filtered URL has %20 and
      // ?v=1, and the script is still skipped.
      settings.steppingFilters = listOf("*/x y.js")
      settings.isDoNotStepIntoLibraryCode = true
      f.pauseAt(main, 0)
      f.process.startStepOver()
      // The filtered script, the node_modules library, the unmapped x.js outside the project and
      // main on its start line are all stepped over; only the mapped y.js is shown.
      assertEquals(listOf(OVER, OVER, OVER, OVER, null), listOf(filtered, f.load(f.file("node_modules/l.js", "")), x, main, y).map { f.pauseAt(it, 0, 5) })
      f.process.startStepOver()
      assertEquals(listOf(OVER, CONTINUE), listOf(f.pauseAt(y, 1), f.pauseAt(native, 0)))
      skipNative.setValue(false)
      f.pauseAt(main, 1)
      f.process.startStepOver()
      // With the flag off, the native script is stepped over instead of resumed.
      assertEquals(OVER, f.pauseAt(native, 0))
    }
    finally {
      out.deleteRecursively()
    }
  }

  @Test
  fun `a breakpoint ends the step, one in a library lets steps stay in the library`() = DebuggerFixture().use { f ->
    val file = f.file("a.js", "a(); b();\n")
    val library = f.file("node_modules/l.js", "l();\nm();\n")
    val main = f.start().load(file)
    settings.isDoNotStepIntoLibraryCode = true
    f.lineBreakpoint(file, 0)
    f.lineBreakpoint(library, 0)
    val lib = f.load(library)
    // Each pause is followed by a step over, so every later pause happens during a step.
    val pauses = listOf(main to 0, main to 5, lib to 0).map { (script, column) -> f.pauseAt(script, 0, column).also { f.process.startStepOver() } }
    // All four pauses are shown: a breakpoint ends the step even in a library, and the step from
    // there stops on the library's next line.
    assertEquals(listOf(null, null, null, null), pauses + f.pauseAt(lib, 1))
    assertEquals(3, f.session.reachedBreakpoints.size)
  }
}
