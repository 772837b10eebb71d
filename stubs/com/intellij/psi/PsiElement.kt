// Stands in for the platform's PSI: the syntax tree of a source file (see the JavaScript stand-in, JSFile).
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile
  val parent: PsiElement?
  val children: Array<PsiElement>
  val textRange: TextRange
  val textOffset: Int get() = textRange.startOffset
  val textLength: Int get() = textRange.length
  val text: String
  val isValid: Boolean
  val node: ASTNode
}

interface PsiFile : PsiElement {
  val virtualFile: VirtualFile?

  fun findElementAt(offset: Int): PsiElement?
}

interface PsiNamedElement : PsiElement {
  val name: String?
}
