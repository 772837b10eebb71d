// Stands in for the IDE's editor document (text with line offsets) and the editor showing one.
package com.intellij.openapi.editor

interface Document {
  val immutableCharSequence: CharSequence
  val text: String get() = immutableCharSequence.toString()
  val textLength: Int get() = immutableCharSequence.length
  val lineCount: Int

  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  // Excludes the line separator.
  fun getLineEndOffset(line: Int): Int
  fun setText(text: CharSequence)
}

interface Editor {
  val document: Document
}

class DocumentImpl(text: CharSequence) : Document {
  private var chars = ""
  private var lineStarts = IntArray(1)

  init {
    setText(text)
  }

  override val immutableCharSequence: CharSequence get() = chars
  override val lineCount get() = lineStarts.size

  override fun setText(text: CharSequence) {
    chars = text.toString()
    lineStarts = (listOf(0) + chars.indices.filter { chars[it] == '\n' }.map { it + 1 }).toIntArray()
  }

  /**
   * Offsets past the end give the last line and negative ones give -1 here; the IDE's document
   * throws outside [0, textLength].
   */
  override fun getLineNumber(offset: Int) = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }

  override fun getLineStartOffset(line: Int) = lineStarts[line]

  override fun getLineEndOffset(line: Int): Int {
    if (line + 1 >= lineStarts.size) return chars.length
    val end = lineStarts[line + 1] - 1
    return if (end > lineStarts[line] && chars[end - 1] == '\r') end - 1 else end
  }
}
