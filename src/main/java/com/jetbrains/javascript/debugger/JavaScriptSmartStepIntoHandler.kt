/*
 * Offers smart step-into targets for a paused line. The line's tokens are scanned in order; each
 * identifier directly followed by "(" is taken as a call, and the call is offered when a named
 * element of the same file has that name. The scan runs under a read action that is finished on
 * every exit, and the class is abstract, so the rest of the handler comes from subclasses.
 */
package com.jetbrains.javascript.debugger

import com.intellij.lang.javascript.psi.JSLeaf
import com.intellij.lang.javascript.psi.JSTokenType
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant

abstract class JavaScriptSmartStepIntoHandler(protected val mySession: XDebugSession) :
  XSmartStepIntoHandler<JavaScriptSmartStepIntoHandler.FunctionStepIntoVariant>() {
  /** The functions of the file that the position's line calls, in call order. */
  override fun computeSmartStepVariants(position: XSourcePosition): List<FunctionStepIntoVariant> {
    // The finally block finishes the token on every early return as well.
    val token = ReadAction.start()
    try {
      val psiFile = PsiManager.getInstance(mySession.project).findFile(position.file) ?: return emptyList()
      val document = PsiDocumentManager.getInstance(mySession.project).getDocument(psiFile) ?: return emptyList()
      // A position past the document's last line gives no variants, and this guards the line
      // offset lookups below.
      if (position.line >= document.lineCount) {
        return emptyList()
      }

      // Elements come in tree order and the first with a matching name is taken, so of two
      // functions with the same name the earlier one is offered.
      val functions = PsiTreeUtil.findChildrenOfType(psiFile, JSQualifiedNamedElement::class.java)
      val result = ArrayList<FunctionStepIntoVariant>()
      var offset = document.getLineStartOffset(position.line)
      val end = document.getLineEndOffset(position.line)
      var previous: PsiElement? = null
      var callee: PsiElement? = null
      // Leaves are walked by jumping to each leaf's end offset; a null leaf past the file's end
      // stops the walk.
      while (offset < end) {
        val leaf = psiFile.findElementAt(offset) ?: break
        offset = leaf.textRange.endOffset
        // Whitespace leaves callee and previous as they were, so "foo (" still counts as a call.
        if (leaf.text.isBlank()) {
          continue
        }
        // For "a(b(1))" the variants are a and then b, in the order of their "(", and each
        // function is offered at most once. In "o.m(" the callee is m.
        if (leaf.text == "(" && callee != null) {
          val function = functions.firstOrNull { it.name == callee!!.text }
          if (function != null && result.none { it.element == function }) {
            result.add(FunctionStepIntoVariant(function))
          }
        }
        // "function f(" declares f, it does not call it
        callee = if (leaf is JSLeaf && leaf.tokenType == JSTokenType.IDENTIFIER && previous?.text != "function") leaf else null
        // Only non-blank leaves reach this point, so previous is the last significant token.
        previous = leaf
      }
      return result
    }
    finally {
      token.finish()
    }
  }

  class FunctionStepIntoVariant(val element: PsiNamedElement) : XSmartStepIntoVariant() {
    /**
     * The element's name when it has one, else its text.
     */
    override fun getText() = element.name ?: element.text
  }
}
