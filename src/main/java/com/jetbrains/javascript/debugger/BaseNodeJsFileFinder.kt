/*
 * Resolves a debugger URL to a local file in up to three stages. It first looks the path up
 * directly. It then refreshes, but only for paths under the project base path. Last, it strips
 * leading path segments one at a time and searches module content roots. getRemoteUrls maps a file
 * back to a local file URL built from its path.
 */
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.WebModuleTypeBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls

open class BaseNodeJsFileFinder: DebuggableFileFinder() {
  override fun findFile(url: Url, project: Project): VirtualFile? {
    val path = FileUtilRt.toSystemIndependentName(url.path)
    var file = LocalFileSystem.getInstance().findFileByPath(path)
    if (file == null) {
      val projectBasePath = project.basePath
      // The third argument is true, so only paths strictly inside the base path trigger the more
      // costly refreshAndFindFileByPath.
      if (projectBasePath != null && FileUtil.isAncestor(projectBasePath, path, true)) {
        file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      }
    }

    if (file != null) {
      return file
    }

    // path is "/app/project/src", try "app/project/src" under all roots, then "project/src", "src"
    var i = path.indexOf('/', 0)
    val contentRoots = SmartList<VirtualFile>()
    val webContentRoots = SmartList<VirtualFile>()
    // Roots of web modules are collected apart from the others so that they are searched first for
    // each candidate subpath.
    val modules = ModuleManager.getInstance(project).modules
    for (module in modules) {
      (if (WebModuleTypeBase.isWebModule(module)) webContentRoots else contentRoots).addAll(ModuleRootManager.getInstance(module).contentRoots)
    }

    // For "/app/project/src", i goes 0, 4, 12, trying "app/project/src", then "project/src", then
    // "src". After that indexOf returns -1 and null is returned.
    while (i != -1) {
      val subPath = path.substring(i + 1, path.length)
      // Within each group, the first root in module order that contains the subpath wins.
      file = webContentRoots.firstNotNullOfOrNull { it.findFileByRelativePath(subPath) }
      if (file == null) {
        file = contentRoots.firstNotNullOfOrNull { it.findFileByRelativePath(subPath) }
      }
      if (file != null) {
        return file
      }

      i = path.indexOf('/', i + 2)
    }
    return null
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    return listOf(Urls.newLocalFileUrl(file.path))
  }
}
