/*
 * Converts a line in an original source file into the generated-code locations that source maps
 * tie to it, for use by the JavaScript debugger. Each scan fills a stateful entries processor. The
 * caller sets the processor's script URL and script before a map is scanned and clears them after,
 * so scans must run one at a time on one processor. The hits are grouped under a Script or a Url
 * key and are then flattened into Location objects.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NullableLazyValue
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.containers.ObjectIntHashMap
import com.intellij.xdebugger.XSourcePosition
import gnu.trove.TObjectObjectProcedure
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.SourceResolver

/**
 * Uses the file and line of the position, with the same defaults.
 */
fun getRawLocations(debugProcess: JavaScriptDebugProcess<*>, sourceUrls: List<Url>,
                    sourcePosition: XSourcePosition,
                    map: SourceMap? = null, script: Script? = null, scriptUrl: Url? = null): List<Location> {
  return getRawLocations(debugProcess, sourceUrls, sourcePosition.file, sourcePosition.line, map, script, scriptUrl)
}

fun getRawLocations(debugProcess: JavaScriptDebugProcess<*>, sourceUrls: List<Url>, sourceFile: VirtualFile, sourceLine: Int,
                    map: SourceMap? = null, script: Script? = null, scriptUrl: Url? = null): List<Location> {
  val entryProcessor = MySourceEntriesProcessor()
  // With an explicit map and a script or script URL, only that map is scanned. Otherwise every
  // preloaded map and every script's own map is scanned.
  if (map != null && (script != null || scriptUrl != null)) {
    processMappingsInLine(entryProcessor, map, script, sourceUrls, sourceLine, sourceFile,
                          createResolver(debugProcess.session.project, sourceFile), scriptUrl)
  }
  else {
    processMappingsInLine(debugProcess, sourceUrls, sourceFile, sourceLine, entryProcessor)
  }

  // A null table means no mapping was reported for the line, so the result is empty.
  val lineToFirstMapping = entryProcessor.lineToFirstMapping ?: return emptyList()

  val result = SmartList<Location>()
  for (entry in lineToFirstMapping.entries) {
    val key = entry.key
    val value = entry.value
    val lines = value.keys()
    // Lines are sorted so that, within one key, locations come out in ascending line order.
    lines.sort()
    for (line in lines) {
      val mappingEntry = value.get(line)
      // Keys are either a Script or a Url, and the Location is built from whichever it is.
      if (key is Script) {
        result.add(Location(key, mappingEntry.generatedLine, mappingEntry.generatedColumn))
      }
      else {
        result.add(Location(key as Url, mappingEntry.generatedLine, mappingEntry.generatedColumn))
      }
    }
  }
  return result
}

fun processMappingsInLine(debugProcess: JavaScriptDebugProcess<*>, sourceUrls: List<Url>, sourceFile: VirtualFile,
                          sourceLine: Int, entryProcessor: SourceEntriesProcessor) {
  val project = debugProcess.session.project
  val resolver = createResolver(project, sourceFile)
  val preloadedSourceMaps = debugProcess.preloadedSourceMaps
  // The processor's script URL is the preloaded map's own key during its scan and is reset to null
  // afterwards. Returning true keeps the iteration going.
  preloadedSourceMaps.process(TObjectObjectProcedure { scriptUrl, map ->
    entryProcessor.scriptUrl = scriptUrl
    map.processMappingsInLine(sourceUrls, sourceLine, entryProcessor, sourceFile, resolver)
    entryProcessor.scriptUrl = null
    true
  })

  debugProcess.forEachScript(fun(script): Boolean {
    val map = script.sourceMap
    // Maps that are already preloaded were scanned above and are skipped here, so their entries
    // are not reported twice.
    if (map != null && !preloadedSourceMaps.containsMap(map)) {
      processMappingsInLine(entryProcessor, map, script, sourceUrls, sourceLine, sourceFile, resolver)
    }
    return true
  })
}

private fun processMappingsInLine(processor: SourceEntriesProcessor, map: SourceMap, script: Script?, sourceUrls: List<Url>,
                                  sourceLine: Int, sourceFile: VirtualFile, resolver: NullableLazyValue<SourceResolver.Resolver>,
                                  scriptUrl: Url? = null) {
  // An explicit scriptUrl wins. Otherwise script must be non-null, or this throws.
  processor.scriptUrl = scriptUrl ?: script!!.url
  processor.setScript(script)
  map.processMappingsInLine(sourceUrls, sourceLine, processor, sourceFile, resolver)
  processor.scriptUrl = null
  processor.setScript(null)
}

/**
 * The resolver is built on first use from the first FileUrlMapper extension that returns one, and
 * is null if none does.
 */
fun createResolver(project: Project, sourceFile: VirtualFile): NullableLazyValue<SourceResolver.Resolver> {
  return object : NullableLazyValue<SourceResolver.Resolver>() {
    override fun compute(): SourceResolver.Resolver? {
      for (mapper in FileUrlMapper.EP_NAME.extensions) {
        val resolver = mapper.createSourceResolver(sourceFile, project)
        if (resolver != null) {
          return object : SourceResolver.Resolver {
            /**
             * The passed sourceFile is ignored, and resolution uses the captured project.
             */
            override fun resolve(sourceFile: VirtualFile?, map: ObjectIntHashMap<Url>) = resolver.resolve(map, project)
          }
        }
      }
      return null
    }
  }
}
