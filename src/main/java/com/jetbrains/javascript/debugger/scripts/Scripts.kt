/*
 * Maps VM scripts to virtual files the editor can open, caching them in user data. findRemoteFile
 * resolves http(s) URLs through the virtual file manager. Other URLs get an in-memory file, filled
 * asynchronously from the script manager that SourceTabManager stored on the script. createFile
 * keeps one in-memory file per map source index. Both lock their holder, so concurrent callers
 * share the file that was created first.
 */
package com.jetbrains.javascript.debugger.scripts

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import gnu.trove.TIntObjectHashMap
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptManager

/**
 * An in-memory file with the text of a VM script or of a source embedded in its map; expressions in it are evaluated in the VM,
 * not looked up among the console's values.
 */
class VmScriptFile(url: Url, text: CharSequence) : LightVirtualFile(PathUtilRt.getFileName(url.path), text)

object Scripts {
  /** The script manager that has the script's text, set when the script is added. */
  internal val SCRIPT_MANAGER = Key<ScriptManager>("js.debugger.script.manager")
  /**
   * Per script, the file that findRemoteFile returned.
   */
  private val REMOTE_FILE = Key<VirtualFile>("js.debugger.remote.file")
  /**
   * Per holder, a map from source index to its in-memory file.
   */
  private val SOURCE_FILES = Key<TIntObjectHashMap<VirtualFile>>("js.debugger.source.files")

  /** A file showing the script when no project file does: the remote file for http(s), else the script's text from the VM. */
  fun findRemoteFile(script: Script, url: Url): VirtualFile? {
    synchronized(script) {
      // A file already stored is returned without another lookup.
      script.getUserData(REMOTE_FILE)?.let { return it }
      val file = if (url.scheme == "http" || url.scheme == "https") {
        VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm())
      }
      else {
        // The file starts empty and takes the text once getSource completes; with no script
        // manager stored, the result is null.
        script.getUserData(SCRIPT_MANAGER)?.let { manager -> VmScriptFile(url, "").also { file -> manager.getSource(script).done { file.content = it } } }
      }
      script.putUserData(REMOTE_FILE, file)
      return file
    }
  }

  /** The in-memory file of a map's source [sourceIndex] with the given content, one per source of the [holder] script. */
  fun createFile(url: Url, holder: UserDataHolder, content: String, sourceIndex: Int): VirtualFile {
    synchronized(holder) {
      val files = holder.getUserData(SOURCE_FILES) ?: TIntObjectHashMap<VirtualFile>().also { holder.putUserData(SOURCE_FILES, it) }
      // Content is used only the first time an index is seen; later calls return the earlier file
      // unchanged.
      return files.get(sourceIndex) ?: VmScriptFile(url, content).also { files.put(sourceIndex, it) }
    }
  }
}
