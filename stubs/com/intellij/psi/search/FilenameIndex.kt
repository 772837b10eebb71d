// Stands in for the IDE's file name index (a walk over the content roots) and its search scopes.
package com.intellij.psi.search

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun interface GlobalSearchScope {
  fun contains(file: VirtualFile): Boolean
}

object ProjectScope {
  fun getContentScope(project: Project) = GlobalSearchScope { ProjectRootManager.getInstance(project).fileIndex.isInContent(it) }
}

object FilenameIndex {
  /**
   * Walks the disk on every call and never throws IndexNotReadyException, which the platform's
   * index lookups can throw while indexing.
   */
  fun getVirtualFilesByName(project: Project, name: String, scope: GlobalSearchScope): Collection<VirtualFile> =
    ModuleManager.getInstance(project).modules
      .flatMap { ModuleRootManager.getInstance(it).contentRoots.asList() }
      .flatMap { root -> File(root.path).walkTopDown().filter { it.name == name && it.isFile }.toList() }
      .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
      .filter { scope.contains(it) }
      .distinct()
}
