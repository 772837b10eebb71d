// Stands in for the IDE's file-system registry (file:// and http(s):// URLs) and its small VFS helpers.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.impl.http.HttpVirtualFile
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

class VirtualFileManager private constructor() {
  private val httpFiles = ConcurrentHashMap<String, HttpVirtualFile>()

  // A plain absolute path counts as a local file URL.
  fun findFileByUrl(url: String): VirtualFile? = when {
    url.startsWith("file://") -> LocalFileSystem.getInstance().findFileByPath(url.substring(7))
    url.startsWith("http://") || url.startsWith("https://") -> httpFiles.computeIfAbsent(url) { HttpVirtualFile(it) }
    url.startsWith("/") -> LocalFileSystem.getInstance().findFileByPath(url)
    else -> null
  }

  companion object {
    private val INSTANCE = VirtualFileManager()

    fun getInstance() = INSTANCE
  }
}

object VfsUtilCore {
  @JvmStatic
  @Throws(IOException::class)
  fun loadText(file: VirtualFile) = String(file.contentsToByteArray(), file.charset)
}

object CharsetToolkit {
  @JvmField
  val UTF8_CHARSET: Charset = StandardCharsets.UTF_8
}
