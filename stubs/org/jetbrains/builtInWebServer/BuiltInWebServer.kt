// Stands in for the IDE's built-in web server: serves /<project>/<path> through the file handlers, then sends the file itself.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.QueryStringDecoder
import java.io.File
import java.net.URLConnection

object BuiltInWebServer {
  const val DEFAULT_PORT = 63342
  const val DEFAULT_AUTHORITY = "localhost:$DEFAULT_PORT"

  /** False if the path names no open project; otherwise the request is answered (possibly later by a handler). */
  fun handle(request: FullHttpRequest, channel: Channel): Boolean {
    val path = QueryStringDecoder(request.uri()).path()
    val projectName = path.substring(1).substringBefore('/')
    val project = ProjectManager.getInstance().openProjects.firstOrNull { it.getName() == projectName } ?: return false
    val canonicalPath = path.substring(1).substringAfter('/', "")
    val pathInfo = WebServerPathToFileManager.getInstance(project).getPathInfo(canonicalPath)
    if (pathInfo != null && WebServerFileHandler.EP_NAME.extensions.any { it.process(pathInfo, canonicalPath, project, request, channel, projectName) }) {
      return true
    }
    sendIoFile(channel, pathInfo?.ioFile ?: File(project.getBasePath() ?: "", canonicalPath), request)
    return true
  }
}

object BuiltInWebBrowserUrlProvider {
  fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?): MutableList<Url> {
    val base = project.getBasePath() ?: return ArrayList()
    if (!file.path.startsWith("$base/")) return ArrayList()
    val authority = currentAuthority?.takeIf { compareAuthority(it) } ?: BuiltInWebServer.DEFAULT_AUTHORITY
    return arrayListOf(Urls.newUrl("http", authority, getRequestPath(file.path.substring(base.length + 1), project.getName())))
  }

  /**
   * Checks against the fixed default port, so "localhost:63342" passes and "localhost:8080" fails;
   * the IDE compares with the port its server is really using, which can differ.
   */
  fun compareAuthority(authority: String?): Boolean {
    if (authority == null) return false
    val host = authority.substringBeforeLast(':')
    return (host == "localhost" || host == "127.0.0.1") && authority.substringAfterLast(':', "") == BuiltInWebServer.DEFAULT_PORT.toString()
  }
}

fun compareNameAndProjectBasePath(projectName: String, project: Project) = project.getBasePath()?.substringAfterLast('/') == projectName

fun getRequestPath(canonicalPath: CharSequence, projectNameIfNotCustomHost: String?) =
  if (projectNameIfNotCustomHost == null) "/$canonicalPath" else "/$projectNameIfNotCustomHost/$canonicalPath"

/** Writes a complete response: 200 with the file, or 404 if it is not a file; closes unless keep-alive was asked for. */
fun sendIoFile(channel: Channel, file: File, request: HttpRequest) {
  if (!channel.isOpen) return
  val found = file.isFile
  // The whole file is read into memory and sent each time; the IDE's server also honours cache
  // headers and can answer 304.
  val response = DefaultFullHttpResponse(request.protocolVersion(), if (found) HttpResponseStatus.OK else HttpResponseStatus.NOT_FOUND,
                                         if (found) Unpooled.wrappedBuffer(file.readBytes()) else Unpooled.EMPTY_BUFFER)
  val contentType = when (file.extension.lowercase()) {
    "js" -> "application/javascript"
    "map", "json" -> "application/json"
    else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
  }
  response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType)
  HttpUtil.setContentLength(response, response.content().readableBytes().toLong())
  val keepAlive = HttpUtil.isKeepAlive(request)
  if (keepAlive) response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
  val future = channel.writeAndFlush(response)
  if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
}
