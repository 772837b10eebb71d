/*
 * Connects the shared debugger views to a JavaScript debug process. VM access, source positions,
 * library checks and frame evaluators are forwarded to the process. Member filters map source
 * names to generated names through the frame's name mapper.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.MemberFilter
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.frame.CallFrameView

/** The name of the global property holding the objects marked by the value marker provider. */
const val MARKED_OBJECTS_PROPERTY = "__ideDebuggerMarkedObjects"

/**
 * Valid only for contexts whose view support is this class; any other kind throws
 * ClassCastException.
 */
fun getDebugProcess(context: VariableContext) = (context.viewSupport as JavaScriptDebuggerViewSupport).debugProcess

open class JavaScriptDebuggerViewSupport(val debugProcess: JavaScriptDebugProcess<*>) : DebuggerViewSupport {
  override val vm: Vm?
    get() = debugProcess.vm

  /**
   * The script form passes the function name first. The URL form below passes null first and moves
   * the function name after the URL.
   */
  override fun getSourceInfo(functionName: String?, script: Script, line: Int, column: Int) = debugProcess.getSourceInfo(functionName, script, line, column)

  override fun getSourceInfo(functionName: String?, scriptUrl: String, line: Int, column: Int) =
    debugProcess.getSourceInfo(null, scriptUrl, functionName, line, column)

  /**
   * Every frame gets its own evaluator.
   */
  override fun createFrameEvaluator(frame: CallFrameView): XDebuggerEvaluator = ChromeEvaluator(frame)

  /**
   * The debug process decides, from the script and the resolved file.
   */
  override fun isInLibraryContent(sourceInfo: SourceInfo, script: Script?) = debugProcess.isLibraryFile(script, sourceInfo.file)

  /** Maps the source names of a frame's file to the generated names, through the file's name mapper. */
  override fun getMemberFilter(context: VariableContext): Promise<MemberFilter> {
    // Any missing piece leaves names null, and the filter then returns null for every name. The
    // pieces are a call frame, a source file, a document, an evaluator that is an
    // ExpressionInfoFactory, and a mapper. With names {"count" to "c"}, sourceNameToRaw("count")
    // gives "c".
    val frame = context as? CallFrameView
    val file = frame?.sourcePosition?.file
    val document = file?.let { FileDocumentManager.getInstance().getDocument(it) }
    val names = if (frame == null || file == null || document == null) null
    else (frame.evaluator as? ExpressionInfoFactory)?.createNameMapper(file, document)?.sourceToRawNames
    // Already resolved: reading sourceToRawNames above builds the whole name map before the
    // promise is returned.
    return resolvedPromise(object : MemberFilter {
      override fun sourceNameToRaw(name: String) = names?.get(name)
    })
  }
}
