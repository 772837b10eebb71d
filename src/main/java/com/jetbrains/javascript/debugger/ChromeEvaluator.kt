/*
 * Works out which expression to show or evaluate for a position in a JavaScript editor or debugger
 * console, and evaluates expressions in the current frame. getExpressionInfoAtOffset handles
 * console history through the global evaluator's recorded ranges. For source files it asks
 * JavaScriptDebugAware extensions, which can call back into create and createNameMapper because
 * this class is passed to them. Those two read source maps, trying the current frame's script
 * first and other scripts after it. evaluate turns source names into raw names through the local
 * scope's member filter before sending the expression.
 */
package com.jetbrains.javascript.debugger

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.javascript.JSDebuggerSupportUtils
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.util.ObjectUtils
import com.intellij.util.Url
import com.intellij.util.containers.MultiMap
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.ExpressionInfo
import java.util.Collections
import org.jetbrains.concurrency.AsyncFunction
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.PromiseDebuggerEvaluator
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.sourcemap.MAPPING_COMPARATOR_BY_GENERATED_POSITION
import org.jetbrains.debugger.sourcemap.MappingEntry

/**
 * Implements ExpressionInfoFactory, so debug-aware extensions get this evaluator and use it to
 * build expression info and name mappers for their files.
 */
open class ChromeEvaluator(context: VariableContext) : PromiseDebuggerEvaluator(context), ExpressionInfoFactory {
  override fun getExpressionInfoAtOffset(project: Project,
                                         document: Document,
                                         offset: Int,
                                         sideEffectsAllowed: Boolean): ExpressionInfo? {
    val debugProcess = getDebugProcess(context)
    // No expression info is offered while the debug process reports that it cannot run commands.
    if (!debugProcess.checkCanPerformCommands()) {
      return null
    }

    val console = ObjectUtils.tryCast(debugProcess.session.consoleView, LanguageConsoleView::class.java)
    // The console's history document is matched by identity; its text comes from values printed
    // earlier, so ranges recorded by the global evaluator are used instead of PSI.
    if (console != null && console.historyViewer.document === document) {
      // for console lines, do not check for source maps
      val evaluator = debugProcess.globalEvaluator
      // The index lookup and the reads of range and value all run under one lock on values, so the
      // index cannot go stale between them.
      synchronized(evaluator.values) {
        val rangeIndex = evaluator.values.getRangeIndex(offset)
        if (rangeIndex == -1) {
          return null
        }
        else {
          // The expression text is the first element of the pair stored at that index.
          return ExpressionInfo(evaluator.values.createRange(rangeIndex), evaluator.values.getValueByIndex(rangeIndex).first)
        }
      }
    }

    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
    if (psiFile == null) {
      return null
    }
    else {
      // Once any extension claims the file, the default PSI lookup is skipped, even if every
      // extension that claims it returns null.
      var customLogicExists = false
      for (debugAware in JavaScriptDebugAware.EP_NAME.extensions) {
        if (debugAware.canGetEvaluationInfo(psiFile)) {
          customLogicExists = true
          val result = debugAware.getEvaluationInfo(psiFile, offset, document, this)
          if (result != null) {
            return result
          }
        }
      }
      return if (customLogicExists) null else JSDebuggerSupportUtils.getExpressionAtOffset(document, psiFile, offset)
    }
  }

  override fun create(element: PsiElement, document: Document): ExpressionInfo {
    val debugProcess = getDebugProcess(context)
    // The element must come from a file backed by a virtual file; the !! throws otherwise.
    val file = element.containingFile.virtualFile!!
    var expressionInfo = getEvaluationInfoBySourceMap(element, document, debugProcess, file)
    // With no source-map result, the element's own range is used and no replacement text is given.
    if (expressionInfo == null) {
      expressionInfo = ExpressionInfo(element.textRange)
    }
    return expressionInfo
  }

  override fun createNameMapper(file: VirtualFile, document: Document): NameMapper? {
    val debugProcess = getDebugProcess(context)
    val urls = debugProcess.finder.getRemoteUrls(file)
    var result: NameMapper? = null
    // The processor returns true to go on to the next script and false to stop. It stops at the
    // first script whose map has a mapping list for the file, even when that script's file or
    // document cannot be found and result stays null.
    val processor = fun(script: Script): Boolean {
      val map = script.sourceMap ?: return true

      val list = map.findMappingList(urls, file, createResolver(debugProcess.session.project, file))
      if (list == null) {
        return true
      }

      val scriptFile = debugProcess.findFile(script.url)
      result = if (scriptFile == null) {
        null
      }
      else FileDocumentManager.getInstance().getDocument(scriptFile)?.let {
        JavaScriptNameMapper(document, it, list, map)
      }
      return false
    }

    val preferredScript = getPreferredScript(debugProcess, file)
    if (preferredScript == null ) {
      debugProcess.forEachScript(processor)
    }
    else {
      processor(preferredScript)
    }
    return result
  }

  private fun getEvaluationInfoBySourceMap(element: PsiElement, document: Document, debugProcess: JavaScriptDebugProcess<*>, file: VirtualFile): ExpressionInfo? {
    val offset = element.textOffset
    val line = document.getLineNumber(offset)
    // Example: an element at offset 105 on a line starting at offset 100, with length 3, gives
    // column 5 and endColumn 8.
    val column = offset - document.getLineStartOffset(line)
    val endColumn = column + element.textLength
    // The linked MultiMap keeps insertion order, so scripts are tried in the order their mappings
    // were found; keys are either a Script or a Url.
    val scriptToMappings = MultiMap.createLinked<Any, MappingEntry>()
    val preferredScript = getPreferredScript(debugProcess, file)
    val processor = MappingsInLineProcessor(column, endColumn, scriptToMappings)
    val remoteUrls = debugProcess.finder.getRemoteUrls(file)
    if (preferredScript == null || preferredScript.sourceMap == null) {
      processMappingsInLine(debugProcess, remoteUrls, file, line, processor)
    }
    else {
      // scriptUrl is set only while the preferred script's map is processed and is reset to null
      // right after.
      processor.scriptUrl = preferredScript.url
      preferredScript.sourceMap!!.processMappingsInLine(remoteUrls, line, processor, file, createResolver(debugProcess.session.project, file))
      processor.scriptUrl = null
    }

    if (scriptToMappings.isEmpty) {
      return null
    }

    for ((key, value) in scriptToMappings.entrySet()) {
      // A Script key is used directly, and a Url key is looked up in the VM's script manager; keys
      // that resolve to no script are skipped.
      val script = (if (key is Script) key else debugProcess.vm!!.scriptManager.findScriptByUrl(key as Url)) ?: continue
      val expression = getEvaluationInfoBySourceMap(element, debugProcess, script, value as List<MappingEntry>)
      if (expression != null) {
        return expression
      }
    }
    return null
  }

  private fun getPreferredScript(debugProcess: JavaScriptDebugProcess<*>, file: VirtualFile): Script? {
    val view = debugProcess.session.currentStackFrame as CallFrameView? ?: return null
    val sourcePosition = view.sourcePosition
    // The frame's script counts as preferred only when the frame's source position is in this same
    // file.
    return if (sourcePosition?.file == file) view.script else null
  }

  private fun getEvaluationInfoBySourceMap(element: PsiElement, debugProcess: JavaScriptDebugProcess<*>, script: Script, mappedEntries: List<MappingEntry>): ExpressionInfo? {
    val isNamedElement = element.parent is PsiNamedElement
    // A named element with several mappings has no single generated name, so a warning is logged
    // and no info is returned.
    if (mappedEntries.size > 1 && isNamedElement) {
      warnSeveralMapping(element)
      return null
    }

    val file = debugProcess.findFile(script.url) ?: return null
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    var result: CharSequence? = null
    // Sorting the given list in place puts the pieces in generated-code order before they are
    // joined.
    Collections.sort(mappedEntries, MAPPING_COMPARATOR_BY_GENERATED_POSITION)
    val sourceMap = script.sourceMap!!
    val generatedText = document.immutableCharSequence
    var expression: StringBuilder? = null
    val n = mappedEntries.size
    for (i in 0 until n) {
      val sourceStart = mappedEntries[i]
      // A piece ends at the next entry in this list or, after the last one, at the next mapping in
      // the whole source map.
      var sourceEnd: MappingEntry? = (if (i + 1 < n) mappedEntries[i + 1] else null) ?: sourceMap.mappings.getNext(sourceStart)
      val baseOffset = document.getLineStartOffset(sourceStart.generatedLine)
      val startOffset = baseOffset + sourceStart.generatedColumn
      val endOffset = if (sourceEnd == null || sourceEnd.generatedLine != sourceStart.generatedLine) document.getLineEndOffset(sourceStart.generatedLine) else (baseOffset + sourceEnd.generatedColumn)
      if (sourceEnd != null && startOffset > endOffset) {
        LOG.assertTrue(sourceEnd.generatedColumn >= sourceStart.generatedColumn)
      }

      val sourceText = generatedText.subSequence(startOffset, endOffset)
      // For a named element only the first piece is used, and the name is pulled out of it.
      if (isNamedElement) {
        result = doExtractName(sourceText)
        break
      }

      if (expression == null) {
        expression = StringBuilder()
        result = expression
      }
      // A lone dot is appended as it is, without trimming.
      if (sourceText.length == 1 && sourceText[0] == '.') {
        expression.append('.')
        continue
      }

      // The last piece is trimmed with the flag set to true.
      expression.append(NameMapper.trimName(sourceText, i + 1 == n))
    }
    // The range stays the element's own, while the text is the generated-code expression.
    return ExpressionInfo(element.textRange, result!!.toString(), null)
  }

  override fun evaluate(expression: String, expressionPosition: XSourcePosition?): Promise<EvaluateResult> {
    var promise: Promise<EvaluateResult>? = null
    val current = context
    if (current is CallFrameView) {
      for (scope in current.callFrame.variableScopes) {
        // Only the first LOCAL scope is used; its member filter maps a source name to its raw
        // name, and the expression is kept unchanged when no mapping exists.
        if (scope.type == Scope.Type.LOCAL) {
          promise = current.getMemberFilter(scope).thenAsync(AsyncFunction { memberFilter ->
            current.evaluateContext
              .evaluate(memberFilter.sourceNameToRaw(expression) ?: expression)
          })
          break
        }
      }
    }
    // Contexts that are not call frames, or frames without a local scope, use the base evaluation.
    return promise ?: super.evaluate(expression, expressionPosition)
  }
}
