/*
 * Resolves script URLs to local files through a two-way map from remote URL prefixes to local
 * files or folders, and turns local files back into remote URLs. Anything the map does not cover
 * is delegated to an optional parent finder. updateRemoteUrlMapping replaces the entries inside
 * the same map object, so both lookups see the new mappings.
 */
package com.intellij.javascript.debugger.execution

import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls

/** One pair of a local file or folder and the remote URL it is served under. */
data class RemoteUrlMappingBean(val localFilePath: String, val remoteUrl: String)

/**
 * Finds files through remote URL mappings (remote URL to local file or folder), else through [parent].
 */
class RemoteDebuggingFileFinder(val mappings: BiMap<String, VirtualFile> = HashBiMap.create(), val parent: DebuggableFileFinder? = null)
  : DebuggableFileFinder() {
  override fun findFile(url: Url, project: Project): VirtualFile? {
    // Lookups compare the URL's external form with its parameters trimmed.
    val urlText = url.trimParameters().toExternalForm()
    for ((remoteUrl, local) in mappings) {
      val prefix = remoteUrl.trimEnd('/')
      if (urlText == prefix) {
        return local
      }
      if (urlText.startsWith("$prefix/")) {
        // A relative path missing under this folder does not end the search; later mappings and
        // then the parent are still tried.
        local.findFileByRelativePath(urlText.substring(prefix.length + 1))?.let { return it }
      }
    }
    return parent?.findFile(url, project)
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    val result = ArrayList<Url>()
    for ((remoteUrl, local) in mappings) {
      if (file == local) {
        result.add(Urls.newFromIdea(remoteUrl))
      }
      else if (file.path.startsWith(local.path + "/")) {
        result.add(Urls.newFromIdea(remoteUrl.trimEnd('/') + file.path.substring(local.path.length)))
      }
    }
    parent?.let { result.addAll(it.getRemoteUrls(file)) }
    return result
  }

  /**
   * With a parent, the parent decides; otherwise the extension check of the base class applies.
   */
  override fun isOnlySourceMappedBreakpoints(file: VirtualFile) = parent?.isOnlySourceMappedBreakpoints(file) ?: super.isOnlySourceMappedBreakpoints(file)

  /** Replaces the mappings; true if they changed. Mappings whose local file does not exist are dropped. */
  fun updateRemoteUrlMapping(mappings: List<RemoteUrlMappingBean>): Boolean {
    val newMappings = HashBiMap.create<String, VirtualFile>()
    for (bean in mappings) {
      val file = LocalFileSystem.getInstance().findFileByPath(bean.localFilePath) ?: continue
      // forcePut lets a later bean that maps the same local file take it over, where put would
      // throw on the duplicate BiMap value. Beans whose path resolves to no file were skipped just
      // above.
      newMappings.forcePut(bean.remoteUrl, file)
    }
    // Equal mappings leave the current map untouched and report no change.
    if (newMappings == this.mappings) {
      return false
    }
    // The map is cleared and refilled in place, because mappings is a val that others may hold.
    this.mappings.clear()
    this.mappings.putAll(newMappings)
    return true
  }
}
