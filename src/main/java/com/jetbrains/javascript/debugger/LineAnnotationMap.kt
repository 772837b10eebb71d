/*
 * Adds a per-file annotation index to LineObjectMap, with every access to the index locked on the
 * index map itself.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.putValue
import gnu.trove.THashMap

/**
 * See {@link LineObjectMap}
 */
private class LineAnnotationMap : LineObjectMap<Annotation>() {
  private val fileToAnnotation = THashMap<VirtualFile, MutableList<Annotation>>()

  fun find(file: VirtualFile, line: Int, column: Int): Annotation? {
    synchronized(fileToAnnotation) {
      val list = fileToAnnotation.get(file)
      if (list != null) {
        // Scans from the end, so the most recently added annotation at that line and column wins.
        for (i in list.indices.reversed()) {
          val annotation = list[i]
          if (annotation.line == line && annotation.column == column) {
            return annotation
          }
        }
      }
    }
    return null
  }

  /**
   * Always adds to the base map; the file index gets the annotation only when requested and its
   * position is not null.
   */
  fun add(offset: Int, annotation: Annotation, addToFileMap: Boolean) {
    add(offset, annotation)

    if (addToFileMap && annotation.position != null) {
      synchronized(fileToAnnotation) {
        fileToAnnotation.putValue(annotation.file, annotation)
      }
    }
  }

  /**
   * Clears both the base map and the file index.
   */
  override fun clear() {
    super.clear()
    synchronized(fileToAnnotation) {
      fileToAnnotation.clear()
    }
  }
}
