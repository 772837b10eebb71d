// Stands in for the JavaScript language support's PSI: token leaves, with a JSFunction around each `function name(...) {...}`.
package com.intellij.lang.javascript.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

enum class JSTokenType { IDENTIFIER, KEYWORD, NUMBER, STRING, COMMENT, WHITESPACE, PUNCTUATION }

open class JSElement internal constructor(private val file: JSFile?, override val parent: PsiElement?, final override val startOffset: Int,
                                          private val endOffset: Int) : PsiElement, ASTNode {
  internal val childList = ArrayList<JSElement>()

  override val project: Project get() = containingFile.project
  override val containingFile: PsiFile get() = file ?: this as JSFile
  override val children: Array<PsiElement> get() = childList.toTypedArray()
  override val textRange get() = TextRange(startOffset, endOffset)
  override val text: String get() = containingFile.text.substring(startOffset, endOffset)
  /**
   * Always true here; the platform's elements become invalid when their file is reparsed.
   */
  override val isValid get() = true
  override val node: ASTNode get() = this

  internal fun contains(offset: Int) = offset in startOffset until endOffset
}

class JSLeaf internal constructor(file: JSFile, parent: JSElement, start: Int, end: Int, val tokenType: JSTokenType) :
  JSElement(file, parent, start, end)

class JSFunction internal constructor(file: JSFile, parent: JSElement, start: Int, end: Int, override val name: String) :
  JSElement(file, parent, start, end), JSQualifiedNamedElement {
  override val qualifiedName get() = name
}

class JSFile(override val project: Project, override val virtualFile: VirtualFile?, override val text: String) :
  JSElement(null, null, 0, text.length), PsiFile {
  private val tokens = TOKEN.findAll(text).map { it.range }.toList()
  private val types = tokens.map { type(it) }

  init {
    build(this, 0, tokens.size)
  }

  override fun findElementAt(offset: Int): PsiElement? {
    var element: JSElement = this
    while (true) element = element.childList.firstOrNull { it.contains(offset) } ?: return element.takeIf { it !== this }
  }

  private fun type(range: IntRange): JSTokenType {
    val c = text[range.first]
    return when {
      c.isWhitespace() -> JSTokenType.WHITESPACE
      c == '/' && range.last > range.first && text[range.first + 1].let { it == '/' || it == '*' } -> JSTokenType.COMMENT
      c == '"' || c == '\'' || c == '`' -> JSTokenType.STRING
      c.isDigit() -> JSTokenType.NUMBER
      c.isLetter() || c == '_' || c == '$' -> if (text.substring(range) in KEYWORDS) JSTokenType.KEYWORD else JSTokenType.IDENTIFIER
      else -> JSTokenType.PUNCTUATION
    }
  }

  private fun tokenText(i: Int) = text.substring(tokens[i])

  private fun leaf(parent: JSElement, i: Int) = JSLeaf(this, parent, tokens[i].first, tokens[i].last + 1, types[i])

  private fun build(parent: JSElement, from: Int, to: Int) {
    var i = from
    while (i < to) {
      var name = i + 1
      while (name < to && (types[name] == JSTokenType.WHITESPACE || types[name] == JSTokenType.COMMENT)) name++
      val end = if (tokenText(i) == "function" && name < to && types[name] == JSTokenType.IDENTIFIER) functionEnd(name, to) else -1
      if (end == -1) {
        parent.childList.add(leaf(parent, i++))
        continue
      }
      val function = JSFunction(this, parent, tokens[i].first, tokens[end].last + 1, tokenText(name))
      parent.childList.add(function)
      for (k in i..name) function.childList.add(leaf(function, k))
      build(function, name + 1, end + 1)
      i = end + 1
    }
  }

  // The index of the body's closing brace: parameters in parentheses, then a braced body; -1 if there is none.
  private fun functionEnd(name: Int, to: Int): Int {
    var k = name
    while (k < to && tokenText(k) != "(") k++
    k = closing(k, to, "(", ")")
    while (k != -1 && k < to && tokenText(k) != "{") if (tokenText(k++) == ";") return -1
    return if (k == -1) -1 else closing(k, to, "{", "}")
  }

  private fun closing(from: Int, to: Int, open: String, close: String): Int {
    var depth = 0
    for (k in from until to) {
      if (types[k] != JSTokenType.PUNCTUATION) continue
      if (tokenText(k) == open) depth++ else if (tokenText(k) == close && --depth == 0) return k
    }
    return -1
  }

  private companion object {
    val TOKEN = Regex("""\s+|//[^\n]*|/\*[\s\S]*?(?:\*/|$)|"[^"\\\n]*(?:\\.[^"\\\n]*)*"?|'[^'\\\n]*(?:\\.[^'\\\n]*)*'?|""" +
                      """`[^`\\]*(?:\\[\s\S][^`\\]*)*`?|[\p{L}_$][\p{L}\p{N}_$]*|\d[\w.]*|[\s\S]""")
    val KEYWORDS = "function return var let const if else for while do new typeof instanceof in of delete void throw try catch switch case class".split(' ')
  }
}
