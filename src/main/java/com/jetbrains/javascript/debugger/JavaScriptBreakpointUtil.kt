/*
 * Builds and tests the URL regexps through which breakpoints are set in a VM by script URL, and
 * finds a pending breakpoint's locations in a newly found source map. Compiled patterns are cached
 * across calls in a concurrent map keyed by the regexp text.
 */
package com.jetbrains.javascript.debugger

import com.intellij.util.Url
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.SourceMap
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/** Ends a script URL regexp: an optional query or fragment, then the end of the URL. */
const val PATTERN_PARAMETERS_POSTFIX = "([?#].*)?$"

/** Builds the URL regexp of a local file when all files are local. */
interface FilePathRegExpCreator {
  fun createFilePathRegExp(url: Url, caseSensitive: Boolean, debugProcess: JavaScriptDebugProcess<*>): String
}

/**
 * The regexp a VM matches script URLs with: unanchored at the start, so a local path matches both "file:///p" and "/p".
 * JavaScript regexps have no inline case flag, so letters become classes like [aA].
 */
fun createUrlRegExp(location: Location, caseSensitive: Boolean): String {
  // Parameters are trimmed because the postfix accepts any query or fragment. A local file uses
  // its bare path so that the unanchored regexp matches both its file URL and its path.
  val url = location.url.trimParameters()
  val text = if (url.isInLocalFileSystem) url.path else url.toExternalForm()
  val result = StringBuilder()
  for (c in text) {
    // The letter test comes first; a case-insensitive "/A.js" gives "/[aA]\.[jJ][sS]([?#].*)?$".
    // "." has no case, so it falls through to escaping, and no metacharacter is a letter.
    when {
      !caseSensitive && c.lowercaseChar() != c.uppercaseChar() -> result.append('[').append(c.lowercaseChar()).append(c.uppercaseChar()).append(']')
      "\\^$.|?*+()[]{}".indexOf(c) != -1 -> result.append('\\').append(c)
      else -> result.append(c)
    }
  }
  return result.append(PATTERN_PARAMETERS_POSTFIX).toString()
}

/**
 * Invalid regexps are not stored: compile throws inside computeIfAbsent, which then records
 * nothing.
 */
private val patterns = ConcurrentHashMap<String, Pattern>()

/** Whether this script URL regexp matches [url] somewhere, as the VM tests it; an invalid regexp matches nothing. */
fun String.match(url: String): Boolean {
  return try {
    // find rather than matches, so the regexp may match from any position, as an unanchored start
    // needs; the trailing "$" still anchors the end.
    patterns.computeIfAbsent(this) { Pattern.compile(it) }.matcher(url).find()
  }
  catch (e: PatternSyntaxException) {
    false
  }
}

/** The locations of a pending breakpoint through a newly found [map] only, or null without a source position. */
fun getBreakpointRawLocation(breakpoint: XLineBreakpoint<*>, debugProcess: JavaScriptDebugProcess<*>, map: SourceMap, script: Script?,
                             scriptUrl: Url?): List<Location>? {
  // A breakpoint without a source position gives null. Otherwise the remote URLs of its file come
  // from the process's finder.
  val position = breakpoint.sourcePosition ?: return null
  return getRawLocations(debugProcess, debugProcess.finder.getRemoteUrls(position.file), position, map, script, scriptUrl)
}
