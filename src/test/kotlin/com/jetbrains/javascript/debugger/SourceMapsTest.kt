/*
 * Tests the debugger's source-map support. It covers breakpoints in mapped sources set at
 * generated locations, pause positions mapped back to sources, and maps loaded from paths, http,
 * data URIs or a preloaded store. It also covers maps preloaded for remote URL mappings and a
 * Meteor client app. TS and JS hold the same four lines with different indentation, map() builds
 * the map between them, and script() loads a JS file that ends with a sourceMappingURL comment. A
 * local JDK HTTP server serves the fixture directory whenever a map has to be fetched over http.
 */
package com.jetbrains.javascript.debugger

import com.google.common.collect.HashBiMap
import com.intellij.javascript.debugger.execution.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.scripts.VmScriptFile
import com.sun.net.httpserver.HttpServer
import org.jetbrains.debugger.BreakpointTarget.ScriptId
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.Base64

/**
 * The return statement is indented by two spaces here and by four in JS.
 */
private const val TS = "let a = 1;\nfunction f() {\n  return a;\n}\n"
private const val JS = "var a = 1;\nfunction f() {\n    return a;\n}\n"
/**
 * Suffix that ends every breakpoint URL pattern in the expected targets below.
 */
private const val P = PATTERN_PARAMETERS_POSTFIX

// Generated lines 0-1 map to source lines 0-1, 2:4 (named "a") and 3:0 to source line 2.
private fun map(source: String, content: String? = null) = """{"version":3,"sources":["$source"],"names":["a"],""" +
  (content?.let { """"sourcesContent":["${it.replace("\n", "\\n")}"],""" } ?: "") + """"mappings":"AAAA;AACA;IACEA;AAAA"}"""

/** Runs [block] with the authority of a server on 127.0.0.1 serving [dir]. */
private fun serving(dir: File, block: (String) -> Unit) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
  // Every request path is read from dir; a missing file, or an empty one, gets 404 with an empty
  // body.
  createContext("/") { e ->
    val bytes = File(dir, e.requestURI.path).takeIf { it.isFile }?.readBytes() ?: ByteArray(0)
    e.sendResponseHeaders(if (bytes.isEmpty()) 404 else 200, bytes.size.toLong())
    e.responseBody.use { it.write(bytes) }
  }
  start()
  // Port 0 lets the system choose a free port, which address.port then reports; the server is
  // stopped even when block throws.
  try { block("127.0.0.1:${address.port}") } finally { stop(0) }
}

class SourceMapsTest {
  /**
   * Writes out/name as JS followed by a sourceMappingURL comment for mapUrl, then loads it, so the
   * map is resolved when the script loads.
   */
  private fun DebuggerFixture.script(name: String, mapUrl: String) = load(file("out/$name", "$JS//# sourceMappingURL=$mapUrl\n"))

  /** src/app.ts and out/app.js, loaded with its map out/app.js.map after [before] ran. */
  private fun DebuggerFixture.app(before: (VirtualFile) -> Unit = {}): Pair<VirtualFile, Script> {
    val ts = file("src/app.ts", TS)
    file("out/app.js.map", map("../src/app.ts"))
    start()
    // before runs after start but before app.js is loaded, so any breakpoint set there stays
    // pending until the script and its map arrive.
    before(ts)
    return ts to script("app.js", "app.js.map")
  }

  @Test
  fun `mapped source breakpoints are set at generated locations, pending ones when the map arrives`() = DebuggerFixture().use { f ->
    val (ts, script) = f.app { f.lineBreakpoint(it, 2); assertTrue(f.vm.breakpoints.isEmpty()) }
    f.lineBreakpoint(ts, 1)
    assertEquals(listOf(2 to 4, 3 to 0, 1 to -1), f.vm.breakpoints.map { assertEquals(ScriptId(script), it.target); it.line to it.column })
    // The map's relative source ../src/app.ts is resolved against the map's folder to the project
    // file's URL.
    assertEquals(listOf(Urls.newLocalFileUrl(ts)), f.process.sourceTabManager.scripts.single().sourceMap!!.sources.toList())
  }

  @Test
  fun `a hit in the generated script shows the source position`() = DebuggerFixture().use { f ->
    val (ts, script) = f.app()
    val breakpoint = f.lineBreakpoint(ts, 2)
    // A pause at generated 2:4 counts as a hit of the source breakpoint and maps back to app.ts
    // 2:2, with the name a taken from the map.
    f.vm.pause(script, 2, 4)
    assertSame(breakpoint, f.session.reachedBreakpoints.single())
    val p = f.session.currentStackFrame!!.sourcePosition as SourceInfo
    assertEquals(listOf(ts, 2, 2, "a"), listOf(p.file, p.line, p.column, p.functionName))
  }

  @Test
  fun `source positions fall back to the line before, embedded content, the script`() = DebuggerFixture().use { f ->
    val (ts, script) = f.app()
    f.file("out/in.js.map", map("gone.ts", TS))
    f.file("out/lost.js.map", map("gone.ts"))
    fun at(s: Script, line: Int) = f.process.getSourceInfo(null, s, line, 0)!!
    assertEquals(listOf(ts, 2, 2), at(script, 4).let { listOf(it.file, it.line, it.column) })
    val embedded = f.script("in.js", "in.js.map")
    val file = at(embedded, 1).file as VmScriptFile
    // gone.ts is not on disk, so the source comes from the map's embedded content as a
    // VmScriptFile.
    assertEquals("gone.ts" to TS, file.name to file.content.toString())
    // Another position in the same source must give the same VmScriptFile object, not a new one.
    assertSame(file, at(embedded, 2).file)
    // With neither a file nor embedded content, the position falls back to the generated script at
    // the same line.
    assertEquals("lost.js" to 1, at(f.script("lost.js", "lost.js.map"), 1).let { it.file.name to it.line })
  }

  @Test
  fun `a script's map is loaded from a path, http or a data URI, or taken preloaded`() = DebuggerFixture().use { f ->
    val json = map("app.ts")
    // Files with blob: and javascript: prefixes in their names exist on disk, yet URLs in those
    // schemes must still load no map, as checked at the end.
    for (name in listOf("app", "blob:app", "javascript:app")) f.file("out/$name.js.map", json)
    // Its mappings are not valid, so decoding this map fails.
    f.file("out/bad.js.map", """{"version":3,"sources":[],"mappings":"A!"}""")
    f.start()
    val preloaded = f.process.decodeSourceMap(json, Urls.newLocalFileUrl(f.dir.path), false)!!
    // Registers the decoded map under both a map URL and a script URL.
    f.process.preloadedSourceMaps.add(Urls.newLocalFileUrl("/pre.map"), preloaded, Urls.newLocalFileUrl("/pre.js"))
    serving(f.dir) { host ->
      val loaded = listOf("${f.dir}/out/app.js.map", "http://$host/out/app.js.map", "data:application/json;base64," +
        Base64.getEncoder().encodeToString(json.toByteArray()), "data:application/json,$json").mapIndexed { i, url -> f.script("$i.js", url).sourceMap }
      // An absolute path, an http URL on the test server, and base64 and plain data URIs must all
      // give a map.
      assertTrue(loaded.none { it == null })
    }
    // No file exists at /pre.map, so only the preloaded store can supply this map, and it must be
    // the same object.
    assertSame(preloaded, f.script("p.js", "/pre.map").sourceMap)
    val err = System.err
    // System.err is redirected to capture the warning logged for the bad map, and restored even if
    // the assertion fails.
    val log = ByteArrayOutputStream().also { System.setErr(PrintStream(it)) }
    try { assertNull(f.script("bad.js", "bad.js.map").sourceMap) } finally { System.setErr(err) }
    assertTrue(log.toString().startsWith("WARN"))
    for (url in listOf("", "blob:app.js.map", "javascript:app.js.map")) assertNull(f.script("n.js", url).sourceMap)
  }

  @Test
  fun `remote mappings preload the folders' maps before breakpoints, changed ones re-set them`() = DebuggerFixture().use { f ->
    val ts = f.file("src/app.ts", TS)
    f.file("out/app.js.map", map("../src/app.ts"))
    val js = f.file("out/inline.js", "$JS//# sourceMappingURL=data:application/json,${map("x.ts")}")
    // Both breakpoints exist before start, so the VM gets them only once the mapping is known.
    f.lineBreakpoint(ts, 1)
    f.lineBreakpoint(js, 0)
    val url = "http://localhost:8080/js"
    f.start(RemoteDebuggingFileFinder(HashBiMap.create(mapOf(url to js.parent))))
    val old = Urls.newFromIdea("$url/inline.js")
    // Starting with a URL mapping for out/ preloads the inline data-URI map of inline.js under its
    // remote URL.
    assertNotNull(f.process.preloadedSourceMaps.getByScript(old))
    val targets = { f.vm.breakpoints.map { it.target.toString() to it.line }.toSet() }
    // The app.ts breakpoint lands on the remote app.js, found through out/app.js.map, and the
    // inline.js one on its own remote URL, each as an escaped pattern.
    assertEquals(setOf("$url/app\\.js$P" to 1, "$url/inline\\.js$P" to 0), targets())
    // Resolves the old URL once, so the remapping below has a resolved file to drop.
    f.process.findFile(old, false)
    val before = f.vm.breakpoints.toList()
    val remap = { to: String -> f.process.updateRemoteUrlMappings(listOf(RemoteUrlMappingBean(js.parent.path, to))) }
    remap(url)
    // Mapping to the same URL leaves the VM's breakpoints unchanged.
    assertEquals(before, f.vm.breakpoints.toList())
    remap("http://localhost:9090/js")
    // After the mapping changes, the old URL no longer resolves and the breakpoint is set again
    // under the new URL.
    assertNull(f.process.findFile(old, false))
    assertTrue(("http://localhost:9090/js/inline\\.js$P" to 0) in targets())
  }

  @Test
  fun `a Meteor client breakpoint sets one first-line breakpoint whose pause loads the map`() = DebuggerFixture().use { f ->
    f.file("app/.meteor/release", "")
    val main = f.file("app/client/main.js", JS)
    f.file("other/client/main.js", JS.replace("1", "2"))
    serving(f.dir) { host ->
      f.start(RemoteDebuggingFileFinder(parent = DebuggableFileFinderImpl(f.project, host)))
      val first = f.lineBreakpoint(main, 0)
      val breakpoint = f.lineBreakpoint(main, 1)
      f.lineBreakpoint(f.file("app/server/s.js", JS), 0)
      // Two client breakpoints and one server breakpoint give the VM a single first-line
      // breakpoint, with a pattern for any .js URL under the app.
      assertEquals("https?://$host/app/.+\\.js$P:0", f.vm.breakpoints.single().toString())
      val script = f.vm.loadScript(Urls.newFromEncoded("http://$host/app/app.js?h=1"), "$JS//# sourceMappingURL=app.js.map")
      // app.js.map is written only on the next line, so this script loads without a map.
      assertNull(script.sourceMap)
      f.file("app/app.js.map", map("meteor://app/client/main.js", JS))
      // the map, loaded at the first-line pause, makes it the hit of the breakpoint there
      f.vm.pause(script, 0, 0)
      // The session must stay suspended on the first client breakpoint.
      assertTrue(f.session.reachedBreakpoints.single() === first && f.vm.isSuspended)
      f.process.resume()
      f.vm.pause(f.vm.loadScript(Urls.newFromEncoded("http://$host/app/b.js"), ""), 0, 0)
      // b.js loads no map that names main.js, so its first-line pause is passed over and the VM
      // goes on.
      assertFalse(f.vm.isSuspended)
      f.vm.pause(script, 1, 0)
      assertSame(breakpoint, f.session.reachedBreakpoints.last())
      assertEquals(main, f.session.currentStackFrame!!.sourcePosition!!.file)
    }
  }
}
