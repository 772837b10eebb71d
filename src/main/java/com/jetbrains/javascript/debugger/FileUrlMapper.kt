/*
 * Declares the extension point for mappers between project files and the URLs they are served
 * under. Finders ask every registered mapper, and a mapper may also offer a resolver that picks
 * its own file among a source map's sources.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.containers.ObjectIntHashMap

/**
 * Maps project files to the URLs a server serves them under, and such a URL back to its file.
 */
abstract class FileUrlMapper {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<FileUrlMapper>("JavaScript.FileUrlMapper")
  }

  /**
   * One file may give several URLs; currentAuthority is the page's host:port, or null.
   */
  abstract fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?): List<Url>

  /** [requestor] is the URL of the page that asked for [url]. */
  abstract fun getFile(url: Url, project: Project, requestor: Url?): VirtualFile?

  open fun createSourceResolver(file: VirtualFile, project: Project): SourceFileResolver? = null

  /**
   * The resolver receives the map's canonicalized source URLs keyed to their indexes.
   */
  fun interface SourceFileResolver {
    /** The index of the source that is the mapper's file, or -1. */
    fun resolve(canonicalizedUrlToSourceIndex: ObjectIntHashMap<Url>, project: Project): Int
  }
}
