/*
 * Base for actions on a local .map file. update enables them only when there is a project and such
 * a file is selected. actionPerformed decodes the map, resolving each source against the map's
 * folder, then passes the result to perform. A file that fails to decode ends the action with
 * nothing done.
 */
package com.jetbrains.javascript.debugger.sourcemap.visualizer.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.sourcemap.loadFile
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.SourceResolver
import org.jetbrains.debugger.sourcemap.canonicalizeUrl
import org.jetbrains.debugger.sourcemap.decodeSourceMap

/**
 * An action on the selected source map (.map) file: decodes it and calls [perform].
 */
abstract class BaseSourceMapAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && isSourceMap(e.getData(CommonDataKeys.VIRTUAL_FILE))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Checked again here, since actionPerformed can be called without update, as the tests do.
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)?.takeIf(::isSourceMap) ?: return
    // sources are relative to the map's folder
    val folderUrl = Urls.newLocalFileUrl(file.parent.path)
    val sourceMap = decodeSourceMap(file.loadFile()) { sourceUrls, sourceContents ->
      SourceResolver(sourceUrls, Array(sourceUrls.size) { canonicalizeUrl(sourceUrls[it], folderUrl, true, false) }, sourceContents)
    } ?: return
    perform(sourceMap, file, project)
  }

  protected abstract fun perform(sourceMap: SourceMap, file: VirtualFile, project: Project)

  /**
   * Accepts only local files whose name ends in .map; a remote map or a .js file is rejected.
   */
  private fun isSourceMap(file: VirtualFile?) = file != null && file.isInLocalFileSystem && file.name.endsWith(".map")
}
