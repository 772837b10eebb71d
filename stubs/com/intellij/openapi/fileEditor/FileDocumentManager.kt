// Stands in for the IDE's file-to-document service: one Document per file, read once.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? {
    documents[file]?.let { return it }
    if (file.isDirectory) return null
    // Any file's bytes are decoded as text here; the IDE gives null for binary file types.
    val text = try {
      String(file.contentsToByteArray(), file.charset)
    }
    catch (e: IOException) {
      return null
    }
    return documents.computeIfAbsent(file) { DocumentImpl(text) }
  }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    private val INSTANCE = FileDocumentManager()

    fun getInstance() = INSTANCE
  }
}
