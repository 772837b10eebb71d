// Stands in for the IDE's project manager: opens a folder as a project with one module whose content root is that folder.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class IndexNotReadyException : RuntimeException()

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun loadAndOpenProject(path: String): Project {
    val dir = LocalFileSystem.getInstance().findFileByPath(path)?.takeIf { it.isDirectory } ?: throw IllegalArgumentException("No such folder: $path")
    return ProjectImpl(dir).also { projects.add(it) }
  }

  fun closeProject(project: Project) = projects.remove(project)

  companion object {
    private val INSTANCE = ProjectManager()

    fun getInstance() = INSTANCE
  }
}

internal class ProjectImpl(private val dir: VirtualFile) : Project {
  val modules = arrayOf(Module(dir.name, this, arrayOf(dir)))

  override fun getName() = dir.name
  override fun getBasePath() = dir.path
  override fun getBaseDir() = dir
  override fun toString() = "Project(${dir.path})"
}
