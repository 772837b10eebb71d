// Stands in for the IDE's background tasks: a task runs at once, on the calling thread.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

interface ProgressIndicator

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

class ProgressManager private constructor() {
  fun run(task: Task) = task.run(object : ProgressIndicator {})

  companion object {
    private val INSTANCE = ProgressManager()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}
