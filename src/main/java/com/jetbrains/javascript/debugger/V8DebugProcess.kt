/*
 * Debug process for V8 VMs. It builds its breakpoint handlers and value marker provider once, and
 * sets breakpoints during construction when checkCanInitBreakpoints allows. findSourceMapBeforeAdd
 * records each script's map URL, and getSyntheticSuspend later uses it to load a missing map when
 * a first-line breakpoint pauses, before processAnyFirstLineBreakpoint decides whether to resume.
 * Node.js script paths become regexps anchored at the start. isFilesOnlyInLocalFileSystem defaults
 * to true only for a BaseNodeJsFileFinder.
 */
package com.jetbrains.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import java.util.concurrent.ConcurrentHashMap

/**
 * The debug process of a V8 engine: in a browser, or in Node.js, where all files are local (BaseNodeJsFileFinder).
 */
class V8DebugProcess<C : VmConnection<*>>(session: XDebugSession, finder: DebuggableFileFinder, connection: C,
                                          executionResult: ExecutionResult? = null,
                                          override val isFilesOnlyInLocalFileSystem: Boolean = finder is BaseNodeJsFileFinder)
  : JavaScriptDebugProcess<C>(session, finder, connection, executionResult), FilePathRegExpCreator {
  /**
   * Created once; getBreakpointHandlers returns this same list on every call.
   */
  private val breakpointHandlers = createBreakpointHandlers()
  // The first-line breakpoint of a Meteor app loads a script's map on pause, so the map URLs are kept.
  private val sourceMapUrls = ConcurrentHashMap<Script, String>()

  override val valueMarkerProvider: V8ValueMarkerProvider? = object : V8ValueMarkerProvider(this) {
    // Only object values get a ref id, their valueId; primitives and null give null.
    override fun getRefId(value: Value?) = (value as? ObjectValue)?.valueId
  }

  /**
   * Kotlin runs initializers in declaration order, so this runs after breakpointHandlers and
   * valueMarkerProvider are set, which the overridden getters return.
   */
  init {
    if (checkCanInitBreakpoints()) {
      doSetBreakpoints()
    }
  }

  override fun getBreakpointHandlers() = breakpointHandlers

  /**
   * Returns the same instance as valueMarkerProvider, so markers made through either are shared.
   */
  override fun createValueMarkerProvider() = valueMarkerProvider

  // A Node.js script is named by its file path.
  override fun createFilePathRegExp(url: Url, caseSensitive: Boolean, debugProcess: JavaScriptDebugProcess<*>) =
    "^" + createUrlRegExp(Location(url, 0), caseSensitive)

  /**
   * A non-null map URL is recorded for the script before delegating with the same URL; a null URL
   * records nothing.
   */
  override fun findSourceMapBeforeAdd(script: Script, sourceMapUrl: String?) =
    super.findSourceMapBeforeAdd(script, sourceMapUrl?.also { sourceMapUrls[script] = it })

  // The map is loaded before the first-line check, which would resume: a hit that the map reports at this pause keeps it.
  override fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    // Only acts for a script with no map yet, paused at some first-line breakpoint.
    if (script.sourceMap == null && context.breakpointsHit.any { lineBreakpointManager.isAnyFirstLineBreakpoint(it) }) {
      // Loading the map now can report a breakpoint hit at this very pause, which leaves the
      // session suspended.
      findSourceMapBeforeAdd(script, sourceMapUrls[script])?.let { sourceMapFound(it, script) }
      // The pause is then already handled, and SKIP keeps the first-line logic from resuming it.
      if (session.isSuspended) return SyntheticSuspendBreakpointInfo.SKIP
    }
    // Otherwise, or when nothing suspended the session, the usual first-line handling decides.
    return processAnyFirstLineBreakpoint(context, script)
  }
}
