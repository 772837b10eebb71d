// Stands in for the IDE's REPL console builder and the in-memory REPL console it builds.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.PairFunction

class LanguageConsoleBuilder {
  private var executionCondition: Condition<LanguageConsoleView>? = null
  private var executeActionHandler: BaseConsoleExecuteActionHandler? = null
  private var gutterContentProvider: GutterContentProvider? = null

  fun executionEnabled(condition: Condition<LanguageConsoleView>) = apply { executionCondition = condition }

  /**
   * historyType is ignored; the IDE's builder keeps the console's input history under that type.
   */
  fun initActions(handler: BaseConsoleExecuteActionHandler, historyType: String) = apply { executeActionHandler = handler }

  fun gutterContentProvider(provider: GutterContentProvider?) = apply { gutterContentProvider = provider }

  /**
   * Ignores the factory, which the IDE's builder uses to create the console's file.
   */
  fun psiFileFactory(factory: PairFunction<VirtualFile, Project, PsiFile>) = this

  fun processInputStateKey(key: String?) = this

  fun build(project: Project, language: Language): LanguageConsoleView =
    LanguageConsoleImpl(language, executionCondition, executeActionHandler, gutterContentProvider)
}

class LanguageConsoleImpl(val language: Language,
                          private val executionCondition: Condition<LanguageConsoleView>?,
                          val executeActionHandler: BaseConsoleExecuteActionHandler?,
                          val gutterContentProvider: GutterContentProvider?) : ConsoleViewImpl(), LanguageConsoleView {
  override val historyViewer = object : Editor {
    override val document = this@LanguageConsoleImpl.document
  }
  @Volatile override var isEditable = true

  override fun clear() {
    super.clear()
    gutterContentProvider?.documentCleared(historyViewer)
  }

  /** Enters text as the user would; false when the console is read-only or execution is disabled. */
  fun execute(text: String): Boolean {
    val handler = executeActionHandler
    if (!isEditable || handler == null || executionCondition?.value(this) == false) return false
    handler.runExecuteAction(this, text)
    return true
  }
}
