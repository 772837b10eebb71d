/*
 * Test fixture that owns a temporary project folder, the debugger manager and a
 * StandInVmConnection. start opens a session running V8DebugProcess and by default connects,
 * setting vm. file writes files to disk and refreshes them into the local file system, so
 * breakpoints and scripts can refer to them. close stops a started session, closes the project and
 * deletes the folder, so tests wrap the fixture in use.
 */
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.impl.XDebugSessionImpl
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StandInVm
import org.jetbrains.debugger.connection.StandInVmConnection
import java.io.File
import java.nio.file.Files

/** A project folder, a session over the stand-in VM and the V8 debug process, joined as the host joins them. */
class DebuggerFixture : AutoCloseable {
  /**
   * Canonical, resolving symlinks, so paths built from it match the paths the local file system
   * reports.
   */
  val dir: File = Files.createTempDirectory("jsdebug").toFile().canonicalFile
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.path)
  val manager = XDebuggerManager.getInstance(project)
  val connection = StandInVmConnection()
  /**
   * Set by start; reading it earlier throws.
   */
  lateinit var session: XDebugSessionImpl
  /**
   * Set only when start connects; with connect = false, tests open the connection themselves.
   */
  lateinit var vm: StandInVm
  val process get() = session.debugProcess as V8DebugProcess<*>

  fun file(path: String, text: String): VirtualFile {
    val file = File(dir, path)
    file.parentFile.mkdirs()
    file.writeText(text)
    // Refreshing makes the file just written visible to the virtual file system.
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(file.path)!!
  }

  fun start(finder: DebuggableFileFinder = BaseNodeJsFileFinder(), connect: Boolean = true): DebuggerFixture {
    session = manager.startSessionAndShowTab("test") { V8DebugProcess(it, finder, connection) } as XDebugSessionImpl
    if (connect) vm = connection.open()
    return this
  }

  fun lineBreakpoint(file: VirtualFile, line: Int) =
    manager.breakpointManager.addLineBreakpoint(XDebuggerUtil.getInstance().findBreakpointType(JavaScriptBreakpointType::class.java), file.url, line)

  /**
   * The URL defaults to the file's local URL, and the text is the file's bytes decoded with the
   * default charset.
   */
  fun load(file: VirtualFile, url: Url = Urls.newLocalFileUrl(file.path)): Script = vm.loadScript(url, String(file.contentsToByteArray()))

  override fun close() {
    // Only a started fixture has a session to stop.
    if (::session.isInitialized) session.stop()
    ProjectManager.getInstance().closeProject(project)
    dir.deleteRecursively()
  }
}
