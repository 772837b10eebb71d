// Stands in for the IDE's PSI services: a file's syntax tree (JavaScript and TypeScript files only) and document links.
package com.intellij.psi

import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class PsiManager private constructor(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, JSFile>()

  // The tree is rebuilt when the document text changed.
  fun findFile(file: VirtualFile): PsiFile? {
    if (!JS_FILE.matches(file.name)) return null
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
    // Changed text gives a new tree object here; the IDE keeps the same PsiFile and reparses it in
    // place.
    return files.compute(file) { _, old -> if (old != null && old.text == text) old else JSFile(project, file, text) }
  }

  companion object {
    private val JS_FILE = Regex(""".*\.(m?js|jsx|tsx?)""")
    private val instances = ConcurrentHashMap<Project, PsiManager>()

    fun getInstance(project: Project): PsiManager = instances.computeIfAbsent(project) { PsiManager(it) }
  }
}

class PsiDocumentManager private constructor(private val project: Project) {
  fun getPsiFile(document: Document) = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  fun getDocument(file: PsiFile) = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

  companion object {
    fun getInstance(project: Project) = PsiDocumentManager(project)
  }
}
