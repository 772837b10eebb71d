/*
 * Evaluation tests. They cover mapped names in paused frames, hover expression info through source
 * maps and JavaScriptDebugAware extensions, and the console's global evaluator with completion and
 * results that stay inspectable. They also check that nothing evaluates without a VM, and that
 * value markers persist across pauses. mapped loads a.js and b.js, whose maps both point at a.ts,
 * so one source has two scripts with different generated names.
 */
package com.jetbrains.javascript.debugger

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.impl.XSourcePositionImpl
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.StandInObject
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.frame.CallFrameView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EvaluationTest {
  // a.ts compiled to a.js ("count" -> "c", "o.total" -> "o.t", "run" emitted twice, "a" -> "x") and to b.js ("count" -> "d")
  private fun DebuggerFixture.mapped(): Document {
    // Offsets used below fall in this text: count is 4-9, o.total 12-19, run 30-33 and the
    // parameter a is at 34.
    val source = file("a.ts", "let count = o.total;\nfunction run(a) { return a; }\n")
    file("a.js.map", """{"version":3,"sources":["a.ts"],"names":[],"mappings":"IAAI,IAAQ,CAAC,CAAC;SACL,EAAI;AAAJ"}""")
    file("b.js.map", """{"version":3,"sources":["a.ts"],"names":[],"mappings":"IAAI"}""")
    // b.js, loaded after a.js, is the script found by id "2" below.
    load(file("a.js", "var c = o.t;\nfunction r(x) { return x; }\nr(1);\n//# sourceMappingURL=a.js.map\n"))
    load(file("b.js", "var d = o.t;\n//# sourceMappingURL=b.js.map\n"))
    return FileDocumentManager.getInstance().getDocument(source)!!
  }

  private fun ChromeEvaluator.value(expression: String, position: XSourcePositionImpl? = null) =
    evaluate(expression, position).blockingGet(1000)!!.value.valueString

  private val DebuggerFixture.console get() = session.consoleView as LanguageConsoleImpl

  private val DebuggerFixture.completion get() =
    (console.executeActionHandler as JavaScriptDebuggerConsoleExecuteActionHandler).getCompletionVariants()

  @Test
  fun `paused frame evaluates source names as its script's generated names`() = DebuggerFixture().use { f ->
    f.start().mapped()
    // Pauses in b.js, whose name for count is d, with d set to 5 and o.t to 7.
    f.vm.pause(f.vm.findScriptById("2")!!, 0, 0, mapOf("d" to 5, "o" to mapOf("t" to 7)))
    val evaluator = f.process.getEvaluator() as ChromeEvaluator
    // count becomes b.js's d rather than a.js's c, because the paused frame's script picks the
    // mapping.
    assertEquals("5", evaluator.value("count"))
    // A generated name that maps to nothing is evaluated as written.
    assertEquals("7", evaluator.value("o.t"))
  }

  @Test
  fun `hover maps source elements through the maps, a claiming debug-aware answers first`() = DebuggerFixture().use { f ->
    val document = f.start().mapped()
    val evaluator = f.process.getEvaluator() as ChromeEvaluator
    val file = PsiManager.getInstance(f.project).findFile(FileDocumentManager.getInstance().getFile(document)!!)!!
    fun hover(offset: Int) = evaluator.getExpressionInfoAtOffset(f.project, document, offset, false)?.expressionText
    // Offset 15 is inside total, and the whole source expression o.total is returned.
    assertEquals("o.total", hover(15))
    // The document's name mapper maps count to c, a.js's name.
    assertEquals("c", evaluator.createNameMapper(file.virtualFile!!, document)!!.sourceToRawNames["count"])
    // Wraps the element at 12 with the range of o.total, so create sees a reference spanning the
    // qualified name.
    val reference = object : PsiElement by file.findElementAt(12)!! {
      override val textRange = TextRange(12, 19)
      override val textOffset = 12
      override val textLength = 7
    }
    // Through the map, o.total becomes o.t.
    assertEquals("o.t", evaluator.create(reference, document).expressionText)
    val run = evaluator.create(file.findElementAt(30)!!, document)
    // With run emitted twice, create keeps the source range 30-33 but gives no expression text.
    assertEquals(TextRange(30, 33) to null, run.textRange to run.expressionText)

    // Claims every file and answers before the maps: null on the first line, which ends at offset
    // 21, else the factory's default result.
    val aware = object : JavaScriptDebugAware() {
      override fun canGetEvaluationInfo(file: PsiFile) = true
      override fun getEvaluationInfo(file: PsiFile, offset: Int, document: Document, factory: ExpressionInfoFactory) =
        if (offset < 21) null else factory.create(file.findElementAt(offset)!!, document)
    }
    JavaScriptDebugAware.EP_NAME.registerExtension(aware)
    try {
      // The extension's null at 15 replaces the map-based o.total.
      assertNull(hover(15))
      // At 34 the parameter a maps to x.
      assertEquals("x", hover(34))
    }
    finally {
      JavaScriptDebugAware.EP_NAME.unregisterExtension(aware)
    }
  }

  @Test
  fun `console evaluates globally, object results inspectable until cleared`() = DebuggerFixture().use { f ->
    f.start()
    // p is an object of class Point, and n is a number.
    f.vm.globals.putAll(mapOf("p" to StandInObject("Point", emptyMap()), "n" to 3))
    val evaluator = f.process.getEvaluator() as GlobalEvaluator
    listOf("p", "n", "nope").forEach { f.console.execute(it) }
    // Each input is echoed, followed by its result or, for the undefined nope, an error line.
    assertEquals("p\nPoint\nn\n3\nnope\nnope is not defined\n", f.console.text)
    // Completion offers the globals p and n.
    assertEquals(listOf("p", "n"), f.completion.blockingGet(1000)!!.map { it.lookupString })
    // Offset 3 lies in the result line Point, at offsets 2-7, which hover ties back to the
    // expression p.
    val hover = evaluator.getExpressionInfoAtOffset(f.project, f.console.historyViewer.document, 3, false)!!
    assertEquals(TextRange(2, 7) to "p", hover.textRange to hover.expressionText)
    // With p gone from the VM, evaluating at the Point line still yields Point, so the result
    // object is kept by the console.
    f.vm.globals.remove("p")
    val atValue = XSourcePositionImpl(LightVirtualFile("console.js", f.console.text), 1, 1)
    assertEquals("Point", evaluator.value("p", atValue))

    // Clearing drops kept results, so that evaluation fails and hover finds nothing.
    f.console.clear()
    assertThrows<RuntimeException> { evaluator.value("p", atValue) }
    assertNull(evaluator.getExpressionInfoAtOffset(f.project, f.console.historyViewer.document, 3, false))
  }

  @Test
  fun `no console evaluation nor completion without a vm or its global context`() = DebuggerFixture().use { f ->
    f.start(connect = false)
    // Never connected, so there is no evaluator, the console rejects input and completion fails.
    assertNull(f.process.getEvaluator())
    assertTrue(!f.console.execute("1") && f.console.text.isEmpty())
    assertEquals("vm disconnected", assertThrows<RuntimeException> { f.completion.blockingGet(1000) }.message)
    val vm = f.connection.open()
    // A VM without a global evaluate context makes the holder's load fail.
    val holder = GlobalVariablesHolder(object : DebuggerViewSupport {
      override val vm = object : Vm by vm {
        override val evaluateContext = null
      }
    })
    assertEquals("vm global evaluate unsupported", assertThrows<RuntimeException> { holder.getLookupElements().blockingGet(1000) }.message)
  }

  @Test
  fun `value markers mark, find and unmark objects, found again on the next pause`() = DebuggerFixture().use { f ->
    f.start()
    val script = f.load(f.file("m.js", "var a;\n"))
    // The same map is passed to both pauses, so it stands for the same object.
    val target = mapOf("k" to 1)
    fun locals() = (f.session.currentStackFrame as CallFrameView).let { frame ->
      frame.callFrame.variableScopes[0].variables.map { VariableView(it.name, it.value, frame) }
    }
    // o is an object and n a primitive; only o can be marked.
    f.vm.pause(script, 0, 0, mapOf("o" to target, "n" to 2))
    val (o, n) = locals()
    val markers = f.process.createValueMarkerProvider()!!
    assertTrue(markers.canMark(o) && !markers.canMark(n))
    // Markers count from 0; after unmarking, the next mark is 1, not the freed 0.
    assertEquals(0, markers.markValue(o))
    assertEquals(0, markers.getMarker(o))
    markers.unmarkValue(o, 0)
    assertNull(markers.getMarker(o))
    assertEquals(1, markers.markValue(o))

    f.process.resume()
    // The VM global under MARKED_OBJECTS_PROPERTY maps "1" to target, so after the next pause
    // getMarker finds 1 for o.
    f.vm.globals[MARKED_OBJECTS_PROPERTY] = mapOf("1" to target)
    f.vm.pause(script, 0, 0, mapOf("o" to target))
    assertEquals(1, markers.getMarker(locals()[0]))
  }
}
