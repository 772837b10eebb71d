// Stands in for the platform's content similarity: the share of bytes in lines both texts have.
package com.intellij.openapi.util.text

const val MAX_SCORE = 10000

class SimilarityIndex(bytes: ByteArray) {
  // line hash -> bytes of such lines, newline included
  private val lines = HashMap<Int, Int>()
  private val size: Int

  init {
    var start = 0
    while (start < bytes.size) {
      var end = start
      while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
      lines.merge(bytes.copyOfRange(start, end).contentHashCode(), end - start + 1, Int::plus)
      start = end + 1
    }
    size = lines.values.sum()
  }

  fun score(other: SimilarityIndex): Int {
    val max = maxOf(size, other.size)
    if (max == 0) return MAX_SCORE
    val common = lines.entries.sumOf { (hash, n) -> minOf(n, other.lines[hash] ?: 0) }
    return (common.toLong() * MAX_SCORE / max).toInt()
  }
}
