// Stands in for the script-debugger library's decoded Source Map v3 model and its mapping lookups.
package org.jetbrains.debugger.sourcemap

import com.intellij.openapi.util.NullableLazyValue
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.ObjectIntHashMap

/** Positions are 0-based; source = -1 (with sourceLine/sourceColumn -1 and no name) means the segment maps to no source. */
data class MappingEntry(val generatedLine: Int, val generatedColumn: Int, val source: Int, val sourceLine: Int, val sourceColumn: Int, val name: String?)

val MAPPING_COMPARATOR_BY_GENERATED_POSITION: Comparator<MappingEntry> = compareBy({ it.generatedLine }, { it.generatedColumn })

/** Receives each entry of a source line in source order, with the next one at a later position of that source (or null); false stops. */
fun interface MappingsProcessorInLine {
  fun process(entry: MappingEntry, nextEntry: MappingEntry?): Boolean
}

interface MappingList {
  /** The entry on [line] with the greatest column <= [column], else the line's first entry; null if the line has none. */
  fun get(line: Int, column: Int): MappingEntry?
  /** The entry right after the one at [mapping]'s position, possibly on a later line. */
  fun getNext(mapping: MappingEntry): MappingEntry?
}

/** A list sorted by generated or by source position; lookups use the same position kind. */
internal class SortedMappingList(val entries: List<MappingEntry>, private val bySource: Boolean) : MappingList {
  private fun line(e: MappingEntry) = if (bySource) e.sourceLine else e.generatedLine
  private fun column(e: MappingEntry) = if (bySource) e.sourceColumn else e.generatedColumn

  /** Index of the first entry positioned after (line, column). */
  fun upperBound(line: Int, column: Int): Int {
    var low = 0
    var high = entries.size
    while (low < high) {
      val mid = (low + high) ushr 1
      val e = entries[mid]
      if (line(e) < line || line(e) == line && column(e) <= column) low = mid + 1 else high = mid
    }
    return low
  }

  override fun get(line: Int, column: Int): MappingEntry? {
    val index = upperBound(line, column)
    entries.getOrNull(index - 1)?.let { if (line(it) == line) return it }
    return entries.getOrNull(index)?.takeIf { line(it) == line }
  }

  override fun getNext(mapping: MappingEntry) = entries.getOrNull(upperBound(line(mapping), column(mapping)))
}

class SourceMap internal constructor(val outFile: String?, val mappings: MappingList, private val sourceMappings: Array<SortedMappingList>,
                                     val sourceResolver: SourceResolver) {
  val sources: Array<Url> get() = sourceResolver.canonicalizedUrls

  private fun findSourceIndex(sourceUrls: List<Url>, sourceFile: VirtualFile?, resolver: NullableLazyValue<SourceResolver.Resolver>?): Int {
    sources.indexOfFirst { Urls.equalsIgnoreParameters(it, sourceUrls, SystemInfoRt.isFileSystemCaseSensitive) }.let { if (it >= 0) return it }
    if (sourceFile != null) sourceResolver.indexOfLocalFile(sourceFile).let { if (it >= 0) return it }
    val r = resolver?.value ?: return -1
    val map = ObjectIntHashMap<Url>()
    sources.forEachIndexed { i, url -> map.put(url, i) }
    return r.resolve(sourceFile, map)
  }

  fun findMappingList(sourceUrls: List<Url>, sourceFile: VirtualFile?, resolver: NullableLazyValue<SourceResolver.Resolver>?): MappingList? =
    sourceMappings.getOrNull(findSourceIndex(sourceUrls, sourceFile, resolver))

  fun processMappingsInLine(sourceUrls: List<Url>, sourceLine: Int, mappingProcessor: MappingsProcessorInLine, sourceFile: VirtualFile?,
                            resolver: NullableLazyValue<SourceResolver.Resolver>?): Boolean {
    val list = sourceMappings.getOrNull(findSourceIndex(sourceUrls, sourceFile, resolver)) ?: return false
    var i = list.upperBound(sourceLine, -1)
    while (i < list.entries.size && list.entries[i].sourceLine == sourceLine) {
      if (!mappingProcessor.process(list.entries[i], list.getNext(list.entries[i]))) break
      i++
    }
    return true
  }

  fun getSourceLineByRawLocation(rawLine: Int, rawColumn: Int) = mappings.get(rawLine, if (rawColumn == -1) 0 else rawColumn)?.sourceLine ?: -1
}
