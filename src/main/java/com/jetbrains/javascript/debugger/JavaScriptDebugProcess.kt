package com.jetbrains.javascript.debugger

import com.intellij.lang.javascript.JSMinifiedFileUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.MAX_SCORE
import com.intellij.openapi.util.text.SimilarityIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import com.intellij.util.Urls
import java.util.Arrays

val LOG = Logger.getInstance(JavaScriptDebugProcess::class.java)

internal fun resolveFileBySourceUrl(project: Project, url: Url, sourceContent: String?): Url? {
  if (url.scheme != "meteor") {
    return null
  }

  val fileName = PathUtilRt.getFileName(url.path)
  if (fileName.length > 0) {
    val scope = ProjectScope.getContentScope(project)
    val token = ReadAction.start()
    val files = try {
      FilenameIndex.getVirtualFilesByName(project, fileName, scope)
    }
    finally {
      token.finish()
    }
    if (!files.isEmpty()) {
      if (sourceContent.isNullOrEmpty()) {
        if (files.size == 1) {
          return Urls.newLocalFileUrl(files.first())
        }
      }
      else {
        val file = selectMostSimilarFile(files, sourceContent, project)
        if (file != null) {
          return Urls.newLocalFileUrl(file)
        }
      }
    }
  }
  return null
}

fun selectMostSimilarFile(files: Collection<VirtualFile>, sourceContent: String?, project: Project? = null): VirtualFile? {
  val sourceBytes = sourceContent!!.toByteArray(Charsets.UTF_8)
  var sourceIndex: SimilarityIndex? = null
  var matchedFile: VirtualFile? = null
  val renameScore = 60
  var lastMatchedScore = renameScore

  for (file in files) {
    val fileLength = file.length.toInt()
    val maxLength = Math.max(sourceBytes.size, fileLength)
    val minLength = Math.min(sourceBytes.size, fileLength)
    if (minLength * 100 / maxLength < renameScore) {
      continue
    }
    if (project != null) {
      val token = ReadAction.start()
      try {
        if (JSMinifiedFileUtil.isFileMinified(file, project)) {
          continue
        }
      } finally {
        token.finish()
      }
    }

    val bytes = file.contentsToByteArray()
    var contentScore: Int
    if (Arrays.equals(sourceBytes, bytes)) {
      contentScore = MAX_SCORE
    }
    else {
      if (sourceIndex == null) {
        sourceIndex = SimilarityIndex(sourceBytes)
      }
      contentScore = sourceIndex.score(SimilarityIndex(bytes))
    }

    val score = (99 * contentScore + 100) / 10000
    if (score > lastMatchedScore) {
      matchedFile = file
      lastMatchedScore = score
    }
  }
  return matchedFile
}
