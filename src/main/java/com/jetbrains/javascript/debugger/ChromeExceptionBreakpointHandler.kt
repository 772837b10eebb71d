/*
 * Keeps a set of JavaScript exception breakpoints, keeps the VM's break-on-exception mode in step
 * with it, and picks the breakpoint that a thrown exception hits. Register and unregister change
 * the set under its own lock, then send a new ExceptionCatchMode to the VM only when it differs
 * from the last one sent. findBreakpoint first compares the exception object's class name with
 * each breakpoint's exception name, then reads the object's properties asynchronously and matches
 * on "name" or "type", falling back to a breakpoint with no exception name.
 */
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.util.ThreeState
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.util.rejectedErrorReporter

import gnu.trove.THashSet

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.ExceptionCatchMode
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.ObjectValue

class ChromeExceptionBreakpointHandler(private val debugProcess: JavaScriptDebugProcess<*>) : XBreakpointHandler<XBreakpoint<JavaScriptExceptionBreakpointProperties>>(JavaScriptExceptionBreakpointType::class.java) {
  /**
   * Every access to the set, including iteration, is done while synchronized on the set itself.
   */
  private val activeBreakpoints = THashSet<XBreakpoint<JavaScriptExceptionBreakpointProperties>>()
  /**
   * Holds the mode last sent to the VM; it is read and written outside the lock, hence volatile.
   */
  @Volatile private var exceptionCatchMode = ExceptionCatchMode.NONE

  override fun registerBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>) {
    val newMode: ExceptionCatchMode
    synchronized(activeBreakpoints) {
      activeBreakpoints.add(breakpoint)
      newMode = if (breakpoint.properties.uncaughtOnly) ExceptionCatchMode.UNCAUGHT else ExceptionCatchMode.ALL
    }

    // Registering can only widen the mode: once it is ALL, a new uncaught-only breakpoint does not
    // narrow it, while NONE or UNCAUGHT plus an all-exceptions breakpoint sends ALL.
    if (newMode != exceptionCatchMode && exceptionCatchMode != ExceptionCatchMode.ALL) {
      exceptionCatchMode = newMode
      debugProcess.vm!!.setBreakOnException(newMode).rejected(rejectedErrorReporter(debugProcess.session, "Cannot set exception catch mode : "))
    }
  }

  override fun unregisterBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>, temporary: Boolean) {
    val newMode: ExceptionCatchMode
    synchronized(activeBreakpoints) {
      activeBreakpoints.remove(breakpoint)
      // The mode is rebuilt from the remaining breakpoints: an empty set gives NONE, any
      // breakpoint that is not uncaught-only gives ALL, and otherwise the result is UNCAUGHT.
      newMode = when {
        activeBreakpoints.isEmpty() -> ExceptionCatchMode.NONE
        activeBreakpoints.any { !it.properties.uncaughtOnly } -> ExceptionCatchMode.ALL
        else -> ExceptionCatchMode.UNCAUGHT
      }
    }

    if (newMode != exceptionCatchMode) {
      exceptionCatchMode = newMode
      debugProcess.vm!!.setBreakOnException(newMode)
    }
  }

  fun findBreakpoint(exceptionData: ExceptionData?): Promise<XBreakpoint<*>?> {
    if (exceptionData == null) {
      return rejectedPromise("Internal error")
    }

    val exceptionValue = exceptionData.exceptionValue
    // A non-object exception value, such as a thrown string, has no class or properties, so it can
    // only match a suitable breakpoint with no exception name.
    val objectValue = exceptionValue as? ObjectValue ?: return resolvedPromise(getResult(exceptionData, null))

    val className = objectValue.className
    if (className != null) {
      synchronized(activeBreakpoints) {
        for (breakpoint in activeBreakpoints) {
          // This fast path returns only an exact, suitable class-name match and skips the property
          // fetch; nameless fallbacks are left to findActiveBreakpoint.
          if (className == breakpoint.properties.exceptionName) {
            if (isSuitable(exceptionData, breakpoint)) {
              return resolvedPromise(breakpoint)
            }
          }
        }
      }
    }

    return objectValue
      .properties
      .then { properties ->
        // the "name" property wins over "type"
        var typeNameProperty: Variable? = null
        var nameProperty: Variable? = null
        for (property in properties) {
          if ("name" == property.name) {
            nameProperty = property
          }
          else if ("type" == property.name) {
            typeNameProperty = property
          }
          // The loop stops at "name", so a "type" after it is never read, and a "type" seen
          // earlier is ignored because the name takes precedence.
          if (nameProperty != null) {
            break
          }
        }

        // With neither property present the name is null, so the first suitable nameless
        // breakpoint is returned.
        getResult(exceptionData, (nameProperty ?: typeNameProperty)?.value?.valueString)
      }
  }

  private fun getResult(exceptionData: ExceptionData, exceptionName: String?): XBreakpoint<*>? {
    return findActiveBreakpoint(exceptionName, exceptionData)
  }

  private fun isSuitable(exceptionData: ExceptionData, breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>): Boolean {
    // An uncaught-only breakpoint rejects only exceptions known to be caught; ThreeState.UNSURE
    // still counts as suitable.
    return !breakpoint.properties.uncaughtOnly || exceptionData.isUncaught != ThreeState.NO
  }

  /**
   * Among the breakpoints suitable for the exception, an exact name match wins over a nameless one. For a null name, the first nameless one
   * is returned; otherwise the last nameless one seen is the fallback.
   */
  private fun findActiveBreakpoint(exceptionName: String?, exceptionData: ExceptionData): XBreakpoint<JavaScriptExceptionBreakpointProperties>? {
    synchronized(activeBreakpoints) {
      var defaultBreakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>? = null
      // Suitable breakpoints are copied into a list first, so "first" and "last" follow the hash
      // set's iteration order.
      for (breakpoint in activeBreakpoints.filter { isSuitable(exceptionData, it) }) {
        val name = breakpoint.properties.exceptionName
        if (name == null) {
          defaultBreakpoint = breakpoint
          if (exceptionName == null) {
            return defaultBreakpoint
          }
        }
        else if (name == exceptionName) {
          return breakpoint
        }
      }

      return defaultBreakpoint
    }
  }
}
