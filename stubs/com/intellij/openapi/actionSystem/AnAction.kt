// Stands in for the IDE's actions: an action, its event with data keys, a toolbar group and the registry of plugin.xml actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class Presentation {
  var isEnabled = true
}

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) {}
}

abstract class ToggleAction : AnAction() {
  abstract fun isSelected(e: AnActionEvent): Boolean

  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

class DataKey<T>(val name: String) {
  companion object {
    /**
     * Each call makes a new key, unlike the platform, which keeps one key per name. getData
     * compares keys by name, so keys with the same name read the same entry.
     */
    fun <T> create(name: String) = DataKey<T>(name)
  }
}

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
  val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}

class AnActionEvent(val project: Project?, private val dataContext: Map<String, Any?>) {
  val presentation = Presentation()

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>) = (dataContext[key.name] ?: if (key.name == CommonDataKeys.PROJECT.name) project else null) as T?
}

class DefaultActionGroup {
  val childActions = ArrayList<AnAction>()

  fun add(action: AnAction) {
    childActions.add(action)
  }
}

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? {
    val className = PluginXml.actionClasses[id] ?: return null
    return actions.computeIfAbsent(id) { PluginXml.newInstance(className) as AnAction }
  }

  companion object {
    private val INSTANCE = ActionManager()

    fun getInstance() = INSTANCE
  }
}
