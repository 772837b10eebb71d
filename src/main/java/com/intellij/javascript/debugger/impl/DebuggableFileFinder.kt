/*
 * Base of the finders that map the URLs a VM knows scripts by to project files and back.
 * Subclasses supply both directions, and the base adds a fallback by file name and the rule for
 * which files take breakpoints only through source maps.
 */
package com.intellij.javascript.debugger.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.util.PathUtilRt
import com.intellij.util.Url

/**
 * Maps the URLs a VM knows scripts by to project files, and back.
 */
abstract class DebuggableFileFinder {
  abstract fun findFile(url: Url, project: Project): VirtualFile?

  /** With [findByName], a URL that maps to no file gives the one project file of that name, if there is exactly one. */
  fun findFile(url: Url, project: Project, findByName: Boolean): VirtualFile? {
    val file = findFile(url, project)
    if (file != null || !findByName) {
      return file
    }
    val name = PathUtilRt.getFileName(url.path)
    return if (name.isEmpty()) null else FilenameIndex.getVirtualFilesByName(project, name, ProjectScope.getContentScope(project)).singleOrNull()
  }

  abstract fun getRemoteUrls(file: VirtualFile): List<Url>

  /** A file that is not a script (TypeScript, for example) gets breakpoints only through source maps. */
  open fun isOnlySourceMappedBreakpoints(file: VirtualFile) = file.name.substringAfterLast('.', "").lowercase() !in SCRIPT_EXTENSIONS

  private companion object {
    /**
     * Extensions are compared lowercased, so "App.JS" counts as a script. A name without a dot has
     * an empty extension and takes breakpoints only through source maps.
     */
    val SCRIPT_EXTENSIONS = setOf("js", "mjs", "cjs", "html", "htm")
  }
}
