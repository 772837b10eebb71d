/*
 * Finds the expression the debugger should evaluate at an offset in a JavaScript file. It takes
 * the identifier token there and extends it leftwards over "identifier." qualifiers, returning the
 * text range with its text.
 */
package com.intellij.javascript

import com.intellij.lang.javascript.psi.JSLeaf
import com.intellij.lang.javascript.psi.JSTokenType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.evaluation.ExpressionInfo

object JSDebuggerSupportUtils {
  /** The reference at [offset]: the identifier there with its qualifiers ("a.b" for "b" in "a.b.c"), or null. */
  fun getExpressionAtOffset(document: Document, file: PsiFile, offset: Int): ExpressionInfo? {
    // Only an identifier token qualifies, so an offset on whitespace, an operator or a literal
    // gives null.
    val identifier = file.findElementAt(offset)?.takeIf(::isIdentifier) ?: return null
    var start = identifier.textRange.startOffset
    // Each round moves start back over one "." token and the identifier before it. For "a.b.c"
    // with the offset in "b", start moves from "b" to "a", giving "a.b"; "c" is never included. In
    // "a .b" the element before the dot is whitespace, so the walk stops at "b".
    while (start > 0) {
      val dot = file.findElementAt(start - 1)
      if (dot?.text != ".") {
        break
      }
      val qualifier = file.findElementAt(dot.textRange.startOffset - 1)?.takeIf(::isIdentifier) ?: break
      start = qualifier.textRange.startOffset
    }
    val range = TextRange(start, identifier.textRange.endOffset)
    return ExpressionInfo(range, range.substring(document.text))
  }

  private fun isIdentifier(element: PsiElement) = element is JSLeaf && element.tokenType == JSTokenType.IDENTIFIER
}
