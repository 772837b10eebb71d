// Stands in for the IDE's local file system: VirtualFiles over java.io.File, one instance per path.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.io.FileUtilRt
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class LocalFileSystem private constructor() {
  private val files = ConcurrentHashMap<String, VirtualFile>()

  fun findFileByPath(path: String): VirtualFile? = findFileByIoFile(File(path))

  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  fun findFileByIoFile(file: File): VirtualFile? {
    val io = file.absoluteFile.normalize()
    return if (io.exists()) files.computeIfAbsent(FileUtilRt.toSystemIndependentName(io.path)) { LocalFile(io, it) } else null
  }

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)

  private inner class LocalFile(private val io: File, private val filePath: String) : VirtualFile() {
    override fun getName(): String = io.name
    override fun getPath() = filePath
    override fun getUrl() = "file://$filePath"
    override fun getParent() = io.parentFile?.let { findFileByIoFile(it) }
    override fun isDirectory() = io.isDirectory
    override fun contentsToByteArray() = io.readBytes()
    override fun findChild(name: String) = findFileByIoFile(File(io, name))
    // The instance per path is kept, so a deleted file turns valid again once recreated; the IDE
    // makes a new VirtualFile then.
    override fun isValid() = io.exists()
    override fun isInLocalFileSystem() = true
    override fun getCanonicalFile() = findFileByIoFile(io.canonicalFile)
    override fun getLength() = io.length()
  }

  companion object {
    private val INSTANCE = LocalFileSystem()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}
