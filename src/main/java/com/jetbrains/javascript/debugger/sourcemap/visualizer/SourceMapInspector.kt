/*
 * Helpers the visualizer uses to title a file and to find the file behind a source URL.
 */
package com.jetbrains.javascript.debugger.sourcemap.visualizer

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Url
import org.jetbrains.io.LocalFileFinder

/**
 * The source map visualizer's file helpers.
 */
object SourceMapInspector {
  /**
   * Uses the plain file name, so same-named files in different folders share a title.
   */
  @JvmStatic
  fun getFileTitle(file: VirtualFile) = file.name

  /** The file of a map's canonical source URL, or null. */
  @JvmStatic
  fun getSourceFile(url: Url): VirtualFile? =
    if (url.isInLocalFileSystem) LocalFileFinder.findFile(url.path) else VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm())
}
