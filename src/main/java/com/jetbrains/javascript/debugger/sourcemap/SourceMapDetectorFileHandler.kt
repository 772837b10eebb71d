/*
 * Intercepts built-in web server requests for .js files while a JavaScript debug session runs. It
 * loads the source map the script references and preloads it into interested debug processes
 * before serving the script. The map URL is resolved against the request URL, must point back to
 * the built-in server and the same project, and is then turned into a local file. Returning false
 * lets other handlers serve the request.
 */
package com.jetbrains.javascript.debugger.sourcemap

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.util.SmartList
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.javascript.debugger.JavaScriptDebugProcess
import com.jetbrains.javascript.debugger.JsFileUtil
import com.jetbrains.javascript.debugger.LOG
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.builtInWebServer.WebServerPathToFileManager
import org.jetbrains.builtInWebServer.getRequestPath
import org.jetbrains.builtInWebServer.sendIoFile
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.getHost
import org.jetbrains.io.getUriScheme

class SourceMapDetectorFileHandler : WebServerFileHandler() {
  override fun process(
    pathInfo: PathInfo,
    canonicalPath: CharSequence,
    project: Project,
    request: FullHttpRequest,
    channel: Channel,
    projectNameIfNotCustomHost: String?
  ): Boolean {
    val file = pathInfo.ioFile
    if (file == null || !file.name.endsWith(".js", true)) {
      return false
    }

    val debugManager = XDebuggerManager.getInstance(project)
    val debugProcesses = debugManager.getDebugProcesses(JavaScriptDebugProcess::class.java)
    if (debugProcesses.isEmpty()) {
      return false
    }

    val sourceMapUrl = file.getSourceMapUrl() ?: return false
    // Rebuilds the URL the client used for the script, so a relative map reference resolves
    // correctly.
    val scriptUrl = Urls.newUrl(getUriScheme(channel), getHost(request), getRequestPath(canonicalPath, projectNameIfNotCustomHost))
    val parsedUrl = canonicalizeUrl(sourceMapUrl, scriptUrl)
    if (!JsFileUtil.isOnBuiltInWebServer(parsedUrl)) {
      return false
    }

    var path = parsedUrl.path
    // With no project name in the path, only the leading '/' is dropped. Otherwise, for project
    // "app", "/app/js/a.map" passes the checks because index 4 is '/', and substring(5) gives
    // "js/a.map".
    if (projectNameIfNotCustomHost == null) {
      path = path.substring(1)
    }
    else if (path.length > projectNameIfNotCustomHost.length + 1 && path.startsWith(projectNameIfNotCustomHost, 1) &&
             path[projectNameIfNotCustomHost.length + 1] == '/') {
      path = path.substring(projectNameIfNotCustomHost.length + 2)
    }
    else {
      LOG.debug { "SourceMap $parsedUrl doesn't belong to current project $projectNameIfNotCustomHost" }
      return false
    }

    val sourceMapFile = WebServerPathToFileManager.getInstance(project).getPathInfo(path)?.ioFile ?: return false
    val sourceMapData = sourceMapFile.loadFile()
    val promises: MutableList<Promise<*>> = SmartList()
    for (debugProcess in debugProcesses) {
      // Processes limited to the local file system are skipped.
      if (debugProcess.isFilesOnlyInLocalFileSystem) {
        continue
      }

      val list = debugProcess.preloadedSourceMaps
      // A script that already has a preloaded map is not decoded again.
      if (list.containsScript(scriptUrl)) {
        continue
      }

      val map = debugProcess.decodeSourceMap(sourceMapData, scriptUrl, true) ?: continue
      // sourceMapFound runs only when the map was newly added, so duplicates trigger no extra
      // work.
      if (list.add(parsedUrl, map, scriptUrl)) {
        debugProcess.sourceMapFound(map, null, scriptUrl, promises)
      }
    }
    // The response waits until the sourceMapFound work completes, so the map is registered before
    // the script reaches the client.
    Promise.all(promises)
      .processed {
        sendIoFile(channel, file, request)
      }
    return true
  }
}
