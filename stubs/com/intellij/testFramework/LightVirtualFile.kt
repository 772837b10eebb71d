// Stands in for the platform's in-memory file.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

open class LightVirtualFile(private val fileName: String, var content: CharSequence) : VirtualFile() {
  constructor(text: CharSequence) : this("", text)

  override fun getName() = fileName
  override fun getPath() = "/$fileName"
  override fun getUrl() = "light:///$fileName"
  override fun getParent(): VirtualFile? = null
  override fun isDirectory() = false
  override fun contentsToByteArray() = content.toString().toByteArray(charset)
}
