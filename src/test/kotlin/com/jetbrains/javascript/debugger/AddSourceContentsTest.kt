/*
 * Tests the registered add-source-contents action by running it on a map file. Each test reads
 * back the notification the action shows and the .source.map file it writes beside the map. The
 * fixture map lists two sources outside its own folder. One of them is later deleted to show that
 * a missing source yields a null content entry.
 */
package com.jetbrains.javascript.debugger

import com.google.gson.Gson
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.File

class AddSourceContentsTest {
  private fun DebuggerFixture.perform(map: VirtualFile): String {
    ActionManager.getInstance().getAction("JavaScriptDebugger.AddSourceContents")!!
      .actionPerformed(AnActionEvent(project, mapOf(CommonDataKeys.VIRTUAL_FILE.name to map)))
    // The latest notification holds the action's result message.
    return Notification.shown.last().content
  }

  private fun DebuggerFixture.map(): VirtualFile {
    file("src/a.ts", "let a = 1;\n")
    file("b.ts", "let b;\n")
    // Sources are relative to out/, so they point at src/a.ts and b.ts in the project folder.
    return file("out/app.js.map", """{"version":3,"sources":["../src/a.ts","../b.ts"],"names":[],"mappings":"AAAA;ACAA"}""")
  }

  @Test
  fun `writes the map with the sources' text beside it`() = DebuggerFixture().use { f ->
    assertEquals("Source Map with sources content created: app.js.source.map", f.perform(f.map()))
    val json = Gson().fromJson(File(f.dir, "out/app.js.source.map").readText(), Map::class.java)
    assertEquals(listOf("../src/a.ts", "../b.ts"), json["sources"])
    assertEquals(listOf("let a = 1;\n", "let b;\n"), json["sourcesContent"])

    // With b.ts deleted, rerunning on the same map text keeps a.ts's content and writes null for
    // b.ts.
    File(f.dir, "b.ts").delete()
    f.perform(f.file("out/app.js.map", File(f.dir, "out/app.js.map").readText()))
    assertEquals(listOf("let a = 1;\n", null), Gson().fromJson(File(f.dir, "out/app.js.source.map").readText(), Map::class.java)["sourcesContent"])
  }

  @Test
  fun `a map that has sourcesContent, such as the written one, is left alone`() = DebuggerFixture().use { f ->
    f.perform(f.map())
    // The written file ends in .map and already has sourcesContent, so the action declines it and
    // writes no further file.
    assertEquals("Source Map has already sources content", f.perform(f.file("out/app.js.source.map", File(f.dir, "out/app.js.source.map").readText())))
    assertFalse(File(f.dir, "out/app.js.source.source.map").exists())
  }
}
