// The start: plays the IDE and the JavaScript runtime (the stand-ins) around the plug-in's debug process.
package com.jetbrains.javascript.debugger.example

import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.jetbrains.javascript.debugger.BaseNodeJsFileFinder
import com.jetbrains.javascript.debugger.V8DebugProcess
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.PromiseDebuggerEvaluator
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.connection.StandInVmConnection
import java.io.File
import kotlin.system.exitProcess

private const val USAGE = "usage: <project folder> [--break file:line]... [--script file.js]... [--local name=value]... [--eval expression]..."

fun main(args: Array<String>) {
  val folder = File(args.firstOrNull() ?: fail(USAGE)).absoluteFile
  if (!folder.isDirectory) fail("no such folder: $folder")
  // Pairs follow the folder: "--break a.js:3 --eval x" gives ("--break", "a.js:3") and ("--eval",
  // "x"). An odd count or a name without "--" ends the run with the usage, while unknown names are
  // accepted and never read.
  val options = args.drop(1).chunked(2).map { if (it.size < 2 || !it[0].startsWith("--")) fail(USAGE) else it[0] to it[1] }
  // Gives all values of one option in command-line order, so every option can repeat.
  fun values(name: String) = options.filter { it.first == name }.map { it.second }

  val project = ProjectManager.getInstance().loadAndOpenProject(folder.path)
  val debuggerManager = XDebuggerManager.getInstance(project)
  val breakpointType = XDebuggerUtil.getInstance().findBreakpointType(JavaScriptBreakpointType::class.java)
  for (value in values("--break")) {
    val path = value.substringBeforeLast(':')
    val line = value.substringAfterLast(':').toIntOrNull() ?: fail("not file:line: $value")
    val file = LocalFileSystem.getInstance().findFileByPath(File(folder, path).path) ?: fail("no such file: $path")
    debuggerManager.breakpointManager.addLineBreakpoint(breakpointType, file.url, line - 1, null)
  }

  val connection = StandInVmConnection()
  // The debug process is built on the same connection object that is opened below.
  val session = debuggerManager.startSessionAndShowTab("example") { V8DebugProcess(it, BaseNodeJsFileFinder(), connection) }
  val debugProcess = session.debugProcess as V8DebugProcess<*>
  val vm = connection.open()
  // Each VM script object maps to its file text, which is read below to name the paused function.
  val scriptTexts = values("--script").associate {
    val file = File(folder, it)
    if (!file.isFile) fail("no such script: $it")
    val text = file.readText()
    vm.loadScript(Urls.newLocalFileUrl(file.path), text) to text
  }
  val scripts = scriptTexts.keys

  for (breakpoint in vm.breakpoints) {
    // VM lines and columns are printed 1-based, and a column equal to Breakpoint.EMPTY_VALUE is
    // left out.
    println("VM breakpoint: ${describe(breakpoint.target)} line ${breakpoint.line + 1}" +
            if (breakpoint.column == Breakpoint.EMPTY_VALUE) "" else " column ${breakpoint.column + 1}")
  }
  // Takes the first VM breakpoint, in list order, whose target matches a loaded script, paired
  // with that script.
  val (breakpoint, script) = vm.breakpoints.firstNotNullOfOrNull { vmBreakpoint -> scripts.firstOrNull { vm.matches(vmBreakpoint.target, it) }?.let { vmBreakpoint to it } }
                             ?: fail("no VM breakpoint is in a loaded script")

  // "n=3" gives n the value 3, and a text with no '=' gives the string "". When a name repeats,
  // its last value wins.
  val locals = values("--local").associate { it.substringBefore('=') to parseValue(it.substringAfter('=', "")) }
  // The runtime names the innermost function declared above the paused line.
  val functionName = scriptTexts.getValue(script).lines().take(breakpoint.line + 1).asReversed()
                       .firstNotNullOfOrNull { Regex("function\\s+([\\w$]+)").find(it)?.groupValues?.get(1) } ?: ""
  // The pause uses the breakpoint's own 0-based line, and a negative column becomes 0.
  vm.pause(script, breakpoint.line, maxOf(breakpoint.column, 0), locals, functionName)
  // A null frame means the session did not stop at this pause, and the run ends.
  val frame = session.currentStackFrame ?: fail("the VM resumed: the pause matched no IDE breakpoint")
  val position = frame.sourcePosition as SourceInfo
  println("Reached ${position.file.path.removePrefix(folder.path + "/")}:${position.line + 1}" +
          (position.functionName?.let { " in function '$it'" } ?: ""))

  for (expression in values("--eval")) {
    // Any exception ends only this expression and becomes an error line. This covers the
    // evaluation, the wait, and !! on a null result, and the loop goes on.
    val result = try {
      (frame.evaluator as PromiseDebuggerEvaluator).evaluate(expression, null).blockingGet(5000)!!.value.valueString
    }
    catch (e: Exception) {
      "error: ${e.message}"
    }
    println("$expression = $result")
  }

  // The last line reports what remains of the VM breakpoints and the connection after resume and
  // stop.
  debugProcess.resume()
  session.stop()
  println("After stop: ${vm.breakpoints.size} VM breakpoints, connection ${connection.state.status}")
}

/**
 * Any other target kind is printed through its own string form.
 */
private fun describe(target: BreakpointTarget) = when (target) {
  is BreakpointTarget.ScriptId -> "script ${target.script.url.path}"
  is ScriptRegExpBreakpointTarget -> "URL regexp $target"
  else -> "script named $target"
}

// A local is a number, true/false/null, or else a string.
private fun parseValue(text: String): Any? = when (text) {
  "null" -> null
  "true", "false" -> text.toBoolean()
  else -> text.toIntOrNull() ?: text.toDoubleOrNull() ?: text
}

/**
 * Returns Nothing, so a call fits wherever a value is expected, as after the ?: checks above.
 */
private fun fail(message: String): Nothing {
  System.err.println(message)
  exitProcess(1)
}
