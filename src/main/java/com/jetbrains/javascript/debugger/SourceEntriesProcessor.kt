/*
 * Walks the mappings of one source line and groups them by generated script. The caller sets
 * either the script or its URL before the walk, and each processor files entries under that key.
 * One processor keeps the first mapping per generated line; the other keeps every mapping whose
 * source span overlaps a column range.
 */
package com.jetbrains.javascript.debugger

import com.intellij.util.Url
import com.intellij.util.containers.MultiMap
import gnu.trove.TIntObjectHashMap
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.MappingsProcessorInLine

/**
 * Collects the mappings of a source line; its results are keyed by the script whose map is walked, or else by the script URL.
 */
abstract class SourceEntriesProcessor : MappingsProcessorInLine {
  var scriptUrl: Url? = null
  private var script: Script? = null

  fun setScript(script: Script?) {
    this.script = script
  }

  /**
   * The script is preferred over the URL; with neither set the !! throws, so one must be set
   * before process runs.
   */
  protected val key: Any
    get() = script ?: scriptUrl!!
}

/** For each key, the first mapping of the source line on each generated line. */
class MySourceEntriesProcessor : SourceEntriesProcessor() {
  /**
   * Created at the first processed entry, so it stays null when the line has no mappings; keys
   * keep insertion order.
   */
  var lineToFirstMapping: MutableMap<Any, TIntObjectHashMap<MappingEntry>>? = null
    private set

  override fun process(entry: MappingEntry, nextEntry: MappingEntry?): Boolean {
    val map = lineToFirstMapping ?: LinkedHashMap<Any, TIntObjectHashMap<MappingEntry>>().also { lineToFirstMapping = it }
    val lines = map.getOrPut(key) { TIntObjectHashMap() }
    if (!lines.containsKey(entry.generatedLine)) {
      lines.put(entry.generatedLine, entry)
    }
    return true
  }
}

/** Collects the mappings whose source segment (up to the next mapping) overlaps the columns [column, endColumn). */
class MappingsInLineProcessor(private val column: Int, private val endColumn: Int, private val scriptToMappings: MultiMap<Any, MappingEntry>)
  : SourceEntriesProcessor() {
  override fun process(entry: MappingEntry, nextEntry: MappingEntry?): Boolean {
    // A span runs to the next mapping's column on the same source line, else without end. With
    // column 4 and endColumn 8, an entry at 2 whose next mapping is at 5 is kept, while an entry
    // at 8 is not, because the range is half-open.
    val segmentEnd = if (nextEntry == null || nextEntry.sourceLine != entry.sourceLine) Int.MAX_VALUE else nextEntry.sourceColumn
    if (entry.sourceColumn < endColumn && segmentEnd > column) {
      scriptToMappings.putValue(key, entry)
    }
    return true
  }
}
