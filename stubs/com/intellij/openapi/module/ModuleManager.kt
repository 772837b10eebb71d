// Stands in for the IDE's module model: a stand-in project has one (web) module.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.vfs.VirtualFile

class Module internal constructor(val name: String, val project: Project, internal val contentRoots: Array<VirtualFile>)

class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module>
    get() = (project as? ProjectImpl)?.modules ?: emptyArray()

  companion object {
    fun getInstance(project: Project) = ModuleManager(project)
  }
}

object WebModuleTypeBase {
  /**
   * Always true here; the IDE checks the module's type.
   */
  fun isWebModule(module: Module) = true
}
