/*
 * Tests how the debugger matches script URLs to project files: the Node finder by trailing path,
 * the browser finder through built-in server URLs, the built-in server URL mapper, remote URL
 * mappings, and the source-map detector that runs on files the built-in server serves. Each test
 * writes files into a DebuggerFixture's project. Most tests then call start, with a file finder or
 * without one, and drive the fixture's VM by loading scripts and pausing. They check the file
 * shown for the current frame, the breakpoints the VM received, or the process's preloaded source
 * maps.
 */
package com.jetbrains.javascript.debugger

import com.google.common.collect.HashBiMap
import com.intellij.javascript.debugger.execution.RemoteDebuggingFileFinder
import com.intellij.util.Urls
import com.jetbrains.builtInWebServer.BuiltInWebServerFileUrlMapper
import com.jetbrains.javascript.debugger.sourcemap.SourceMapDetectorFileHandler
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpMethod.GET
import io.netty.handler.codec.http.HttpResponseStatus.OK
import io.netty.handler.codec.http.HttpVersion.HTTP_1_1
import org.jetbrains.builtInWebServer.BuiltInWebServer
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.debugger.SourceInfo
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File

class FileFindersTest {
  /**
   * The file of the current frame's source position; the !! and the cast fail the test if the
   * session shows no frame or the position is not a SourceInfo.
   */
  private fun DebuggerFixture.shown() = (session.currentStackFrame!!.sourcePosition as SourceInfo).file

  @Test
  fun `node finder takes the longest trailing path under the project, drops a deleted cached file`() = DebuggerFixture().use { f ->
    val file = f.file("a.js", "var a;\n")
    val lib = f.file("lib/a.js", "var b;\n")
    f.start()
    val url = Urls.newLocalFileUrl("/srv/app/a.js")
    f.vm.pause(f.vm.loadScript(url, "var a;\n"), 0, 0)
    // Under the project only the name a.js matches /srv/app/a.js, so the root a.js is shown rather
    // than lib/a.js.
    assertSame(file, f.shown())
    // lib/a.js matches two trailing segments of the URL and the root a.js only one, so the longer
    // match wins.
    assertSame(lib, f.process.findFile(Urls.newLocalFileUrl("/x/lib/a.js"), false))
    assertNull(f.process.findFile(Urls.newLocalFileUrl("/x/b.js"), false))
    // The pause above already resolved this URL; once the file is gone from disk, the same lookup
    // must give null.
    File(file.path).delete()
    assertNull(f.process.findFile(url, false))
  }

  @Test
  fun `browser finder maps project files to built-in server urls and back`() = DebuggerFixture().use { f ->
    val file = f.file("src/a.js", "var a;\n")
    // The authority passed here makes project files map to URLs on that host, under the project
    // name.
    f.start(DebuggableFileFinderImpl(f.project, "127.0.0.1:63342"))
    // The breakpoint is set before any script is loaded, yet the VM must receive it at once, with
    // a target pattern that the file's server URL matches.
    f.lineBreakpoint(file, 0)
    val url = "http://127.0.0.1:63342/${f.project.name}/src/a.js"
    assertTrue(f.vm.breakpoints.single().target.toString().match(url))
    f.vm.pause(f.vm.loadScript(Urls.newFromEncoded(url), "var a;\n"), 0, 0)
    assertSame(file, f.shown())
  }

  @Test
  fun `built-in server mapper and remote url mappings`() = DebuggerFixture().use { f ->
    val mapper = FileUrlMapper.EP_NAME.extensions.first { it is BuiltInWebServerFileUrlMapper }
    val p = f.project
    fun get(url: String) = mapper.getFile(Urls.newFromEncoded(url), p, null)
    val file = f.file("web/a.js", "")
    // The project's root URL gives the base directory with or without the trailing slash.
    assertSame(p.baseDir, get("http://localhost:63342/${p.name}"))
    assertSame(p.baseDir, get("http://localhost:63342/${p.name}/"))
    // Another port, or a first segment that only starts with the project name, must not resolve to
    // a project file.
    assertNull(get("http://localhost:8080/${p.name}/web/a.js"))
    assertNull(get("http://localhost:63342/${p.name}x/web/a.js"))
    assertSame(file, get("http://localhost:63342/${p.name}/web/a.js"))

    val other = f.file("b.js", "")
    val finder = RemoteDebuggingFileFinder(HashBiMap.create(mapOf("http://h/app/" to file.parent)), BaseNodeJsFileFinder())
    // The query string is ignored when the mapped prefix is matched.
    assertSame(file, finder.findFile(Urls.newFromEncoded("http://h/app/a.js?v=1"), p))
    assertSame(other, finder.findFile(Urls.newLocalFileUrl(other.path), p))
    // A mapped file's remote URLs are the mapped URL first, then its local path.
    assertEquals(listOf("http://h/app/a.js", file.path), finder.getRemoteUrls(file).map { it.toExternalForm() })
  }

  @Test
  fun `served script preloads its map, sets pending breakpoints, then is sent`() = DebuggerFixture().use { f ->
    val source = f.file("a.ts", "let a = 1;\n")
    // a.js names a.js.map, whose only source is a.ts, so a breakpoint in a.ts cannot reach the VM
    // until that map is known.
    f.file("a.js", "var a = 1;\n//# sourceMappingURL=a.js.map\n")
    f.file("a.js.map", """{"version":3,"sources":["a.ts"],"names":[],"mappings":"AAAA"}""")
    f.start(DebuggableFileFinderImpl(f.project, null))
    f.lineBreakpoint(source, 0)
    assertTrue(f.vm.breakpoints.isEmpty())
    val channel = EmbeddedChannel()
    // Requesting a.js from the built-in server runs the detector, which must preload the map and
    // set the pending breakpoint by the time the response has been written.
    assertTrue(BuiltInWebServer.handle(DefaultFullHttpRequest(HTTP_1_1, GET, "/${f.project.name}/a.js"), channel))
    assertEquals(OK, channel.readOutbound<FullHttpResponse>().status())
    val url = "http://localhost:63342/${f.project.name}/a.js"
    assertTrue(f.vm.breakpoints.single().target.toString().match(url))
    assertNotNull(f.process.preloadedSourceMaps.getByScript(Urls.newFromEncoded(url)))
  }

  @Test
  fun `detector leaves non-script, map-less, foreign-map and process-less requests to others, gives no map to a local-only process`() = DebuggerFixture().use { f ->
    val handler = WebServerFileHandler.EP_NAME.extensions.first { it is SourceMapDetectorFileHandler }
    val name = f.project.name
    f.file("a.js", "var a;\n//# sourceMappingURL=a.js.map\n")
    val map = """{"version":3,"sources":["a.ts"],"names":[],"mappings":"AAAA"}"""
    f.file("a.js.map", map)
    f.file("other/c.js.map", map)
    f.file("a.ts", "let a;\n//# sourceMappingURL=a.js.map\n")
    f.file("b.js", "var b;\n")
    f.file("c.js", "var c;\n//# sourceMappingURL=/other/c.js.map\n")
    fun process(path: String) = handler.process(PathInfo(File(f.dir, path)), path, f.project, DefaultFullHttpRequest(HTTP_1_1, GET, "/$name/$path"), EmbeddedChannel(), name)
    // Before start there is no debug process, so the detector returns false and leaves the request
    // to other handlers.
    assertFalse(process("a.js"))
    f.start()
    // a.ts is not a script, b.js names no map, and c.js names a map in another folder, so the
    // detector declines all three.
    assertFalse(process("a.ts"))
    assertFalse(process("b.js"))
    assertFalse(process("c.js"))
    // a.js is handled, yet the process from the default start gets no preloaded map for its URL.
    assertTrue(process("a.js"))
    assertNull(f.process.preloadedSourceMaps.getByScript(Urls.newFromEncoded("http://localhost:63342/$name/a.js")))
  }
}
