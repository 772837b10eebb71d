// Stands in for the IDE's project roots: content = under a content root; library = under node_modules.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class ModuleRootManager private constructor(private val module: Module) {
  val contentRoots: Array<VirtualFile>
    get() = module.contentRoots

  companion object {
    fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

class ProjectFileIndex internal constructor(private val project: Project) {
  /**
   * Excluded folders count as content here, unlike the IDE's index, which leaves them out.
   */
  fun isInContent(file: VirtualFile) = file.isInLocalFileSystem &&
    ModuleManager.getInstance(project).modules.any { module -> ModuleRootManager.getInstance(module).contentRoots.any { isUnder(it, file) } }

  fun isInLibrarySource(file: VirtualFile) =
    generateSequence(file) { it.parent }.any { it.name == "node_modules" }

  /**
   * Always false here; the IDE checks the file against library class roots.
   */
  fun isInLibraryClasses(file: VirtualFile) = false

  private fun isUnder(root: VirtualFile, file: VirtualFile) = FileUtil.isAncestor(root.path, file.path, false)
}

class ProjectRootManager private constructor(project: Project) {
  val fileIndex = ProjectFileIndex(project)

  companion object {
    private val instances = ConcurrentHashMap<Project, ProjectRootManager>()

    fun getInstance(project: Project): ProjectRootManager = instances.computeIfAbsent(project) { ProjectRootManager(it) }
  }
}


