/*
 * Keeps sorted, non-overlapping ranges in parallel start and end lists and finds them by binary
 * search on the starts. The subclass adds a value list that stays index-aligned with the ranges.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.util.TextRange

/**
 * Sorted, non-overlapping [start, end) ranges, added in increasing order. Not thread-safe.
 */
internal open class SegmentList {
  private val starts = ArrayList<Int>()
  private val ends = ArrayList<Int>()

  /**
   * Precondition: start is not below the previous range's end, otherwise getRangeIndex can miss
   * ranges.
   */
  protected fun addRange(start: Int, end: Int) {
    starts.add(start)
    ends.add(end)
  }

  /** The index of the range containing [offset], or -1. */
  fun getRangeIndex(offset: Int): Int {
    // A miss gives -(insertion point)-1, so -found-2 is the last start below the offset. Take
    // starts [0,10,20] and ends [5,15,25]: offset 12 gives index 1, and 12 < 15 returns 1. Offset
    // 7 gives index 0, but 7 is not below 5, so -1. Offset 20 is found directly at 2.
    val found = starts.binarySearch(offset)
    val index = if (found >= 0) found else -found - 2
    return if (index >= 0 && offset < ends[index]) index else -1
  }

  fun createRange(index: Int) = TextRange(starts[index], ends[index])

  open fun clear() {
    starts.clear()
    ends.clear()
  }

  class SegmentListWithData<T> : SegmentList() {
    private val values = ArrayList<T>()

    /**
     * The range and its value are added together, so list indexes keep matching.
     */
    fun add(value: T, start: Int, end: Int) {
      addRange(start, end)
      values.add(value)
    }

    fun getValueByIndex(index: Int) = values[index]

    fun getValueByOffset(offset: Int): T? {
      val index = getRangeIndex(offset)
      return if (index == -1) null else values[index]
    }

    /**
     * Both lists are cleared, so the ranges and values stay aligned.
     */
    override fun clear() {
      super.clear()
      values.clear()
    }
  }
}
