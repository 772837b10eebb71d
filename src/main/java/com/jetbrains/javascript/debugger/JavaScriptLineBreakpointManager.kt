package com.jetbrains.javascript.debugger

import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.isNullOrEmpty
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointManager
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.LineBreakpointManager
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.sourcemap.SourceMap

class JavaScriptLineBreakpointManager(private val debugProcess: JavaScriptDebugProcess<*>) : LineBreakpointManager(debugProcess) {
  private val anyFirstLineBreakpoints = ContainerUtil.createConcurrentList<Breakpoint>()
  /**
   * IDE breakpoints waiting for a source map; entries leave only when sourceMapFound resolves them
   * or the breakpoint is removed.
   */
  private val actualLocationNotFound = ContainerUtil.newConcurrentSet<XLineBreakpoint<*>>()

  fun isAnyFirstLineBreakpoint(breakpoint: Breakpoint): Boolean {
    return anyFirstLineBreakpoints.contains(breakpoint)
  }

  fun setAnyFirstLineBreakpoint(regExp: String, condition: String? = null) {
    val breakpointManager = debugProcess.vm!!.breakpointManager
    LOG.assertTrue(breakpointManager.regExpBreakpointSupported)
    anyFirstLineBreakpoints.add(breakpointManager.setBreakpoint(ScriptRegExpBreakpointTarget(regExp, null), 0, condition = condition))
  }

  fun setMeteorAnyClientScriptBreakpointIfNeed(regExp: String) {
    // Skips the call when a first-line breakpoint whose target text equals this pattern already
    // exists.
    if (anyFirstLineBreakpoints.any { it.target.toString() == regExp }) {
      return
    }

    setAnyFirstLineBreakpoint(regExp)
  }

  override fun computeLocations(breakpoint: XLineBreakpoint<*>) = debugProcess.getLocationsForBreakpoint(breakpoint)

  override fun beforeBreakpointRemoved(breakpoint: XLineBreakpoint<*>, disable: Boolean) {
    // Disabling keeps the breakpoint pending, so a later source map can still resolve it; only
    // real removal drops it.
    if (!disable) {
      actualLocationNotFound.remove(breakpoint)
    }
  }

  /**
   * True when all files are local, or when the location's URL is matched by the pattern of any
   * first-line regexp breakpoint.
   */
  private fun isUseScriptIdTarget(location: Location): Boolean {
    if (debugProcess.isFilesOnlyInLocalFileSystem) {
      return true
    }

    if (anyFirstLineBreakpoints.isNotEmpty()) {
      val scriptUrl = location.url.toExternalForm()
      for (breakpoint in anyFirstLineBreakpoints) {
        val target = breakpoint.target
        if (target is ScriptRegExpBreakpointTarget) {
          val pattern = target.toString()
          if (pattern.match(scriptUrl)) {
            return true
          }
        }
      }
    }

    return false
  }

  /**
   * Non-temporary breakpoints prefer a script id target, then a URL regexp when the VM supports it
   * and the URL is local or has a non-empty authority. Otherwise, and always for temporary ones,
   * the target is the script id, or the URL as a script name when no script is known.
   */
  override fun createTarget(breakpoint: XLineBreakpoint<*>?, breakpointManager: BreakpointManager, location: Location, isTemporary: Boolean): BreakpointTarget {
    val script = location.getScript()
    if (!isTemporary) {
      if (script != null && isUseScriptIdTarget(location)) {
        return BreakpointTarget.ScriptId(script)
      } else if (breakpointManager.regExpBreakpointSupported) {
        val authority = location.url.authority
        if (location.url.isInLocalFileSystem || (authority != null && !authority.isEmpty())) {
          return ScriptRegExpBreakpointTarget(createNameRegExp(location), debugProcess.getBreakpointLanguageHint(breakpoint, location))
        }
      }
    }

    if (script == null) {
      return BreakpointTarget.ScriptName(location.url.toExternalForm())
    }

    return BreakpointTarget.ScriptId(script)
  }

  override fun checkDuplicates(newTarget: BreakpointTarget, location: Location, breakpointManager: BreakpointManager): Breakpoint? {
    // Only a regexp target at a location with a loaded script may reuse an existing breakpoint;
    // everything else goes to the base check.
    if (location.getScript() != null && newTarget is ScriptRegExpBreakpointTarget) {
      val breakpoint = findExisting(breakpointManager, location, newTarget)
      if (breakpoint != null) {
        return breakpoint
      }
    }

    return super.checkDuplicates(newTarget, location, breakpointManager)
  }

  /**
   * Reuses an enabled, non-first-line regexp breakpoint on the same line whose column is unset or
   * equal, and whose pattern text is a suffix of the new pattern text.
   */
  private fun findExisting(breakpointManager: BreakpointManager, location: Location, newTarget: ScriptRegExpBreakpointTarget): Breakpoint? {
    for (breakpoint in breakpointManager.getBreakpoints()) {
      val target = breakpoint.target
      if (target is ScriptRegExpBreakpointTarget && !isAnyFirstLineBreakpoint(breakpoint) && breakpoint.enabled && breakpoint.line == location.line && (breakpoint.column == Breakpoint.EMPTY_VALUE || breakpoint.column == location.column) && newTarget.toString().endsWith(target.toString())) {
        return breakpoint
      }
    }
    return null
  }

  private fun createNameRegExp(location: Location): String {
    val property = System.getProperty("js.debug.url.case.sensitive")
    // Unset property: case-sensitive only on a case-sensitive file system when not all files are
    // local. Set but blank means true; any other text goes through parseBoolean, so only "true" in
    // any case gives true.
    val useCaseSensitiveUrl = if (property == null) SystemInfoRt.isFileSystemCaseSensitive && !debugProcess.isFilesOnlyInLocalFileSystem else if (property.isEmpty()) true else java.lang.Boolean.parseBoolean(property)
    // Local-only processes that can build file-path patterns get one; all others get a URL regexp.
    if (debugProcess.isFilesOnlyInLocalFileSystem && debugProcess is FilePathRegExpCreator) {
      return debugProcess.createFilePathRegExp(location.url, useCaseSensitiveUrl, debugProcess)
    }
    return createUrlRegExp(location, useCaseSensitiveUrl)
  }

  fun sourceMapNotFound(breakpoint: XLineBreakpoint<*>) {
    actualLocationNotFound.add(breakpoint)
  }

  /**
   * Tries each pending breakpoint against the new map and returns those that now have raw
   * locations, removing them from the pending set; unresolved ones stay for the next map.
   */
  fun sourceMapFound(map: SourceMap, script: Script?, scriptUrl: Url?): List<Pair<XLineBreakpoint<*>, List<Location>>> {
    if (actualLocationNotFound.isEmpty()) {
      return emptyList()
    }

    var sourceMapFound: MutableList<Pair<XLineBreakpoint<*>, List<Location>>>? = null
    val iterator = actualLocationNotFound.iterator()
    while (iterator.hasNext()) {
      val breakpoint = iterator.next()
      val actualLocations = getBreakpointRawLocation(breakpoint, debugProcess, map, script, scriptUrl)
      if (!actualLocations.isNullOrEmpty()) {
        iterator.remove()
        if (sourceMapFound == null) {
          // The result list is created only once something resolves, so the common no-match case
          // allocates nothing.
          sourceMapFound = SmartList<Pair<XLineBreakpoint<*>, List<Location>>>()
        }
        sourceMapFound.add(Pair(breakpoint, actualLocations!!))
      }
    }
    return sourceMapFound ?: emptyList<Pair<XLineBreakpoint<*>, List<Location>>>()
  }

  fun findTopFirstLineBreakpoint(context: SuspendContext<out CallFrame>, scriptName: String): XLineBreakpoint<*>? {
    val vm = debugProcess.vm ?: return null
    val breakLine = if (context.topFrame == null) 0 else context.topFrame!!.line
    for (breakpoint in vm.breakpointManager.getBreakpoints()) {
      // Skips first-line regexp and disabled breakpoints, and ones whose line is neither 0 nor the
      // break line; && binds tighter than ||.
      if (isAnyFirstLineBreakpoint(breakpoint) || !breakpoint.enabled || breakpoint.line != 0 && breakpoint.line != breakLine) {
        continue
      }

      val target = breakpoint.target
      if (when (target) {
            is ScriptRegExpBreakpointTarget -> target.toString().match(scriptName)
            is BreakpointTarget.ScriptName -> scriptName == breakpoint.target.toString()
            is BreakpointTarget.ScriptId -> {
              val script = target.script
              // Matches the script URL without parameters in either encoded or decoded form.
              scriptName == script.url.trimParameters().toExternalForm() || scriptName == script.url.trimParameters().toDecodedForm()
            }
            else -> false
          }) {
        // Returns only the first IDE breakpoint mapped to the first matching VM breakpoint.
        return vmToIdeBreakpoints.get(breakpoint)?.firstOrNull()
      }
    }
    return null
  }

  fun findBreakpoints(vmBreakpoint: Breakpoint): List<XLineBreakpoint<*>> = vmToIdeBreakpoints.get(vmBreakpoint) ?: emptyList()

  /**
   * Returns the IDE breakpoints of the first hit VM breakpoint that has any; later hits are
   * ignored.
   */
  fun findBreakpoints(breakpointsHit: List<Breakpoint>): Collection<XLineBreakpoint<*>> {
    if (!breakpointsHit.isEmpty()) {
      for (breakpoint in breakpointsHit) {
        val list = vmToIdeBreakpoints.get(breakpoint)
        if (list != null && !list.isEmpty()) {
          return list
        }
      }
    }
    return emptyList()
  }

  override fun doRunToLocation(position: XSourcePosition): List<Breakpoint> {
    val urls = debugProcess.finder.getRemoteUrls(position.file)
    val locations = getRawLocations(debugProcess, urls, position)
    // With no raw location for a file that may only use source-mapped breakpoints, the error is
    // reported and nothing is set.
    if (locations.isEmpty() && debugProcess.finder.isOnlySourceMappedBreakpoints(position.file)) {
      val message = "Cannot run to location, source location is not mapped: $position"
      debugProcess.session.reportError(message)
      LOG.warn(message)
      return emptyList()
    }

    if (locations.isEmpty()) {
      // Falls back to one temporary breakpoint at the first remote URL, using column -1 when the
      // position carries no column.
      return listOfNotNull(doSetBreakpoint(null, Location(urls.first(), position.line, if (position is SourceInfo) position.column else -1), true))
    }

    // One temporary breakpoint per raw location; locations where setting fails are dropped.
    return locations.mapNotNullTo(ArrayList()) { doSetBreakpoint(null, it, true) }
  }
}
