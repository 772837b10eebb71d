/*
 * Keeps the loaded scripts in a copy-on-write set, so readers iterate a snapshot while scripts are
 * added or removed. addScript also stores the VM's script manager on each script for
 * Scripts.findRemoteFile.
 */
package com.jetbrains.javascript.debugger.scripts

import com.jetbrains.javascript.debugger.JavaScriptDebugProcess
import org.jetbrains.debugger.Script
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The scripts the VM has loaded, as the debugger's scripts view shows them.
 */
internal class SourceTabManager(private val debugProcess: JavaScriptDebugProcess<*>) {
  private val loaded = CopyOnWriteArraySet<Script>()

  val scripts: Collection<Script>
    get() = loaded

  fun addScript(script: Script) {
    // Without a VM the script is still listed, but it gets no manager to read its text from.
    debugProcess.vm?.let { script.putUserData(Scripts.SCRIPT_MANAGER, it.scriptManager) }
    loaded.add(script)
  }

  fun removeScript(script: Script) {
    loaded.remove(script)
  }

  fun clear() {
    loaded.clear()
  }
}
