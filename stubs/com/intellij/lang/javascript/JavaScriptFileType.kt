// Stands in for the JavaScript language support's file type, language and minified-file check.
package com.intellij.lang.javascript

import com.intellij.lang.Language
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JavaScriptLanguage : Language("JavaScript")

class JavaScriptFileType private constructor() {
  val language: Language get() = JavaScriptLanguage

  companion object {
    val INSTANCE = JavaScriptFileType()
  }
}

object JSMinifiedFileUtil {
  // A ".min." name, or long text whose lines average over 200 characters.
  fun isFileMinified(file: VirtualFile, project: Project): Boolean {
    if (file.name.contains(".min.")) return true
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
    return document.textLength > 1000 && document.textLength / document.lineCount > 200
  }
}
