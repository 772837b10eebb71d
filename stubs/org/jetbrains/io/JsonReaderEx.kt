// Stands in for the platform's JSON reader; only its char-array-backed CharSequence is used.
package org.jetbrains.io

object JsonReaderEx {
  /** A view of chars[offset, offset + length), without copying. */
  class CharSequenceBackedByChars(private val chars: CharArray, private val offset: Int, override val length: Int) : CharSequence {
    constructor(chars: CharArray) : this(chars, 0, chars.size)

    override fun get(index: Int) = chars[offset + index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = CharSequenceBackedByChars(chars, offset + startIndex, endIndex - startIndex)

    override fun toString() = String(chars, offset, length)
  }
}
