/*
 * Finds files for browser debugging by asking each registered FileUrlMapper extension in turn.
 */
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

/**
 * The browser's file finder: asks the FileUrlMapper extensions, with the page's [authority] (host:port).
 */
class DebuggableFileFinderImpl(private val project: Project, val authority: String?) : DebuggableFileFinder() {
  /**
   * The first mapper that resolves the URL wins. No requesting page is passed, and the project
   * argument is used rather than the constructor's.
   */
  override fun findFile(url: Url, project: Project): VirtualFile? = FileUrlMapper.EP_NAME.extensions.firstNotNullOfOrNull { it.getFile(url, project, null) }

  /**
   * The URLs of all mappers are concatenated, and each mapper is given the page's authority.
   */
  override fun getRemoteUrls(file: VirtualFile): List<Url> = FileUrlMapper.EP_NAME.extensions.flatMap { it.getUrls(file, project, authority) }
}
