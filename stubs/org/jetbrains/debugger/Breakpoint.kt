// Stands in for the script-debugger library's VM breakpoints and their targets.
package org.jetbrains.debugger

import org.jetbrains.concurrency.Promise

interface Breakpoint {
  val target: BreakpointTarget
  val line: Int
  /** EMPTY_VALUE: any column. */
  val column: Int
  val enabled: Boolean

  companion object {
    const val EMPTY_VALUE = -1
  }
}

interface BreakpointManager {
  val regExpBreakpointSupported: Boolean

  fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int = Breakpoint.EMPTY_VALUE, condition: String? = null): Breakpoint

  fun remove(breakpoint: Breakpoint): Promise<*>

  fun removeAll(): Promise<*>

  fun getBreakpoints(): Collection<Breakpoint>
}

abstract class BreakpointTarget {
  data class ScriptId(val script: Script) : BreakpointTarget()

  data class ScriptName(val name: String) : BreakpointTarget() {
    override fun toString() = name
  }
}

/** A script whose URL matches regExp (JavaScript syntax). */
data class ScriptRegExpBreakpointTarget(val regExp: String, val language: String?) : BreakpointTarget() {
  override fun toString() = regExp
}
