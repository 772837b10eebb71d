// Stands in for the script-debugger library's per-map source lookup (entry source index -> URL, path, content).
package org.jetbrains.debugger.sourcemap

import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.containers.ObjectIntHashMap

/**
 * URLs come in already canonicalized here; the library's resolver builds them itself from the raw
 * sources and a base URL.
 */
class SourceResolver(private val rawSources: List<String>, val canonicalizedUrls: Array<Url>, private val sourceContents: List<String>?) {
  interface Resolver {
    fun resolve(sourceFile: VirtualFile?, map: ObjectIntHashMap<Url>): Int
  }

  fun getSource(entry: MappingEntry): Url? = canonicalizedUrls.getOrNull(entry.source)

  fun getRawSource(entry: MappingEntry): String? = rawSources.getOrNull(entry.source)

  fun getSourceContent(entry: MappingEntry): String? = sourceContents?.getOrNull(entry.source)

  fun getLocalFilePath(entry: MappingEntry): String? = getSource(entry)?.takeIf { it.isInLocalFileSystem }?.path

  internal fun indexOfLocalFile(file: VirtualFile) =
    canonicalizedUrls.indexOfFirst { it.isInLocalFileSystem && it.path.equals(file.path, !SystemInfoRt.isFileSystemCaseSensitive) }

  fun findByFile(@Suppress("UNUSED_PARAMETER") sourceMap: SourceMap, file: VirtualFile): Int? = indexOfLocalFile(file).takeIf { it >= 0 }
}
