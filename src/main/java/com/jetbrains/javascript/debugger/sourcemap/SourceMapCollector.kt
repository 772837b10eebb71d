/*
 * Scans local directories mapped from URL prefixes for compiled scripts and source maps, and
 * registers each decoded map in the debug process's preloaded source map list. collectSourceMaps
 * makes a new collector for each call. collect walks the mapping values that are directories and
 * hands each one to resolveSourcemaps. That method works in two passes: first it decodes
 * standalone .js.map files, then it checks every other child for an inline data-URI map. All maps
 * go into the one list taken from the debug process at construction.
 */
package com.jetbrains.javascript.debugger.sourcemap

import com.google.common.collect.BiMap
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.URLUtil
import com.jetbrains.javascript.debugger.JavaScriptDebugProcess
import com.jetbrains.javascript.debugger.LOG
import gnu.trove.THashSet
import java.io.File
import java.io.FilenameFilter
import java.io.IOException

private fun createUrl(baseUrl: Url, fileName: String) = Urls.newFromIdea(baseUrl.toExternalForm().trimEnd('/') + "/" + fileName)

fun collectSourceMaps(debugProcess: JavaScriptDebugProcess<*>, mappings: BiMap<String, VirtualFile>) = SourceMapCollector(debugProcess).collect(mappings)

private class SourceMapCollector(private val debugProcess: JavaScriptDebugProcess<*>) {
  private var list: PreloadedSourceMapList

  init {
    list = debugProcess.preloadedSourceMaps
  }

  fun collect(mappings: BiMap<String, VirtualFile>): PreloadedSourceMapList? {
    for (file in mappings.values) {
      val ioDir = File(file.path)
      if (ioDir.isDirectory) {
        // The inverse BiMap gives back the URL key for this directory; the key must exist because
        // the file came from the same map's values.
        val url = mappings.inverse()[file]!!

        resolveSourcemaps(ioDir, url)
      }
    }
    return list
  }

  private fun resolveSourcemaps(dir: File, url: String) {
    val children =
      dir.listFiles(FilenameFilter { file, filename -> filename.endsWith(".js") || filename.endsWith(".js.map") })
    // listFiles yields null for an unreadable directory, and an empty result means there is
    // nothing to register.
    if (children != null && children.size > 0) {
      val baseUrl = Urls.newFromIdea(url)
      // Standalone maps are decoded against the local directory URL, so their relative sources
      // resolve to files on disk.
      val baseLocalFsUrl = Urls.newLocalFileUrl(dir.absolutePath)
      val scriptsWithSourceMaps = THashSet<File>()
      for (file in children) {
        val fileName = file.name
        if (fileName.endsWith(".js.map")) {
          try {
            val sequence = file.loadFile()
            val map = debugProcess.decodeSourceMap(sequence, baseLocalFsUrl, false)
            if (map == null) {
              continue
            }
            var outFile = map.outFile
            if (outFile == null) {
              // Without an explicit outFile the script name is the map name minus ".map", e.g.
              // "app.js.map" becomes "app.js".
              outFile = fileName.substring(0, fileName.length - ".map".length)
            }
            scriptsWithSourceMaps.add(file)

            val scriptUrl = createUrl(baseUrl, outFile)
            // add returns false when this map URL is already present, which is only logged.
            if (!list.add(createUrl(baseUrl, fileName), map, scriptUrl)) {
              LOG.warn("map for " + scriptUrl + " is already preloaded")
            }
          }
          catch (e: Exception) {
            LOG.error(e)
          }
        }
      }

      for (file in children) {
        // The second pass skips map files that decoded in the first pass.
        if (!scriptsWithSourceMaps.contains(file)) {
          try {
            processScript(baseUrl, file)
          }
          catch (e: IOException) {
            LOG.error(e)
          }
        }
      }
    }
  }

  @Throws(IOException::class)
  private fun processScript(baseUrl: Url, file: File) {
    val sourceMapUrl = file.getSourceMapUrl()
    // Only inline data-URI maps are handled here; external references are ignored.
    if (sourceMapUrl == null || !URLUtil.isDataUri(sourceMapUrl)) {
      return
    }

    val scriptUrl = createUrl(baseUrl, file.name)
    val data = loadFromDataUri(sourceMapUrl, scriptUrl, debugProcess.session) ?: return
    val map = debugProcess.decodeSourceMap(data, baseUrl, false)
    if (map != null) {
      list.add(scriptUrl, map, scriptUrl)
    }
  }
}
