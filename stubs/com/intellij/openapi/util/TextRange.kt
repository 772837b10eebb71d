// Stands in for the platform's text range: [startOffset, endOffset).
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length get() = endOffset - startOffset

  fun substring(text: String) = text.substring(startOffset, endOffset)
}
