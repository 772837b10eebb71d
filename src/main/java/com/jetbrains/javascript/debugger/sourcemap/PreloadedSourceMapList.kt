/*
 * Indexes preloaded maps by map URL and by script URL. add fills both maps under the instance
 * lock, so every accepted map appears in both. process copies the script entries under the lock
 * and calls the procedure outside it, so the callback can call back into this list.
 */
package com.jetbrains.javascript.debugger.sourcemap

import com.intellij.util.Url
import gnu.trove.TObjectObjectProcedure
import org.jetbrains.debugger.sourcemap.SourceMap

/**
 * Source maps loaded before their scripts, by map URL and by script URL. Written by the web server, read by the debugger.
 */
class PreloadedSourceMapList {
  private val mapUrlToMap = HashMap<Url, SourceMap>()
  /**
   * Linked, so process visits scripts in the order they were added.
   */
  private val scriptUrlToMap = LinkedHashMap<Url, SourceMap>()

  /** False, keeping the earlier map, if the map URL or the script URL is already known. */
  @Synchronized
  fun add(mapUrl: Url, map: SourceMap, scriptUrl: Url): Boolean {
    if (mapUrlToMap.containsKey(mapUrl) || scriptUrlToMap.containsKey(scriptUrl)) {
      return false
    }
    mapUrlToMap.put(mapUrl, map)
    scriptUrlToMap.put(scriptUrl, map)
    return true
  }

  @Synchronized
  fun get(mapUrl: Url) = mapUrlToMap.get(mapUrl)

  @Synchronized
  fun getByScript(scriptUrl: Url) = scriptUrlToMap.get(scriptUrl)

  @Synchronized
  fun containsScript(scriptUrl: Url) = scriptUrlToMap.containsKey(scriptUrl)

  /**
   * Compares by identity, scanning every entry.
   */
  @Synchronized
  fun containsMap(map: SourceMap) = scriptUrlToMap.values.any { it === map }

  /** Hands out (script URL, map) pairs until [procedure] returns false. */
  fun process(procedure: TObjectObjectProcedure<Url, SourceMap>) {
    // A snapshot, so maps added during iteration are not visited.
    val entries = synchronized(this) { scriptUrlToMap.entries.map { it.key to it.value } }
    for ((scriptUrl, map) in entries) {
      if (!procedure.execute(scriptUrl, map)) {
        break
      }
    }
  }
}
