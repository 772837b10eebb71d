/*
 * Holds the outcome of a synthetic suspend check. It is either a breakpoint to report or the
 * shared SKIP instance.
 */
package com.jetbrains.javascript.debugger

import com.intellij.xdebugger.breakpoints.XLineBreakpoint

/**
 * How to treat a suspension: report [breakpoint] as hit, or skip it ([SKIP]: already handled, the VM resumed or a hit reported).
 */
class SyntheticSuspendBreakpointInfo(val breakpoint: XLineBreakpoint<*>?) {
  /**
   * Checks identity, not equality, so a new instance with a null breakpoint is not skipped.
   */
  val isSkipped: Boolean
    get() = this === SKIP

  companion object {
    @JvmField val SKIP = SyntheticSuspendBreakpointInfo(null)
  }
}
