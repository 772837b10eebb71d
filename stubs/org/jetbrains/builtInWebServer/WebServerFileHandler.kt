// Stands in for the built-in web server's file handler extension point and the path-to-file lookup it uses.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import java.io.File
import java.util.concurrent.ConcurrentHashMap

abstract class WebServerFileHandler {
  /** Returns true if it took the request (it may respond later). */
  abstract fun process(pathInfo: PathInfo, canonicalPath: CharSequence, project: Project, request: FullHttpRequest, channel: Channel,
                       projectNameIfNotCustomHost: String?): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<WebServerFileHandler>("com.intellij.webServerFileHandler")
  }
}

class PathInfo(val ioFile: File?)

/** Maps a path inside the project (with no leading '/') to a file under the project's base folder. */
class WebServerPathToFileManager private constructor(private val project: Project) {
  private fun basePath() = project.getBasePath()

  /**
   * Looks only under the base folder and for regular files, so a folder gives null; the IDE's
   * manager also searches content and library roots.
   */
  fun getPathInfo(path: String): PathInfo? = basePath()?.takeUnless { path.startsWith("/") }?.let { File(it, path) }?.takeIf { it.isFile }?.let { PathInfo(it) }

  fun findVirtualFile(path: String): VirtualFile? {
    val base = basePath() ?: return null
    return LocalFileSystem.getInstance().findFileByPath(if (path.isEmpty()) base else "$base/${path.removePrefix("/")}")
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, WebServerPathToFileManager>()

    fun getInstance(project: Project): WebServerPathToFileManager = instances.computeIfAbsent(project) { WebServerPathToFileManager(it) }
  }
}
