// Stands in for the IDE's http file system: a remote file downloaded on first read.
package com.intellij.openapi.vfs.impl.http

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.IOException
import java.net.URI

enum class RemoteFileState { DOWNLOADING_NOT_STARTED, DOWNLOADED, ERROR_OCCURRED }

class RemoteFileInfo {
  @Volatile
  var state = RemoteFileState.DOWNLOADING_NOT_STARTED
}

open class HttpVirtualFile(private val fileUrl: String) : VirtualFile() {
  val fileInfo: RemoteFileInfo? = RemoteFileInfo()
  private var content: ByteArray? = null

  override fun getName() = fileUrl.substringAfterLast('/')
  override fun getPath() = fileUrl.substringAfter("://")
  override fun getUrl() = fileUrl
  override fun isDirectory() = false
  override fun getParent() = VirtualFileManager.getInstance().findFileByUrl(fileUrl.substringBeforeLast('/'))
  override fun findChild(name: String) = VirtualFileManager.getInstance().findFileByUrl("$fileUrl/$name")

  override fun contentsToByteArray(): ByteArray {
    content?.let { return it }
    try {
      return URI(fileUrl).toURL().readBytes().also { content = it; fileInfo?.state = RemoteFileState.DOWNLOADED }
    }
    catch (e: IOException) {
      fileInfo?.state = RemoteFileState.ERROR_OCCURRED
      throw e
    }
  }

  override fun refresh(asynchronous: Boolean, recursive: Boolean) {
    content = null
    fileInfo?.state = RemoteFileState.DOWNLOADING_NOT_STARTED
  }
}
