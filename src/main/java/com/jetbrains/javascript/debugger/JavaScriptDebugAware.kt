/*
 * Defines the extension point through which other language plug-ins take part in JavaScript
 * debugging. Every member defaults to taking no part, and the factory interface lets an extension
 * build expression info and name mappers from the core.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.evaluation.ExpressionInfo

/**
 * Lets other language plug-ins take part in JavaScript debugging.
 */
abstract class JavaScriptDebugAware {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<JavaScriptDebugAware>("JavaScript.DebugAware")
  }

  /** An additional line breakpoint type set in JavaScript. */
  open val breakpointTypeClass: Class<out XLineBreakpointType<*>>?
    get() = null

  /**
   * Gate for getEvaluationInfo; the default is false, so a plug-in handles no file unless it
   * overrides this.
   */
  open fun canGetEvaluationInfo(file: PsiFile) = false

  /**
   * Null means the extension finds no expression at the offset.
   */
  open fun getEvaluationInfo(file: PsiFile, offset: Int, document: Document, factory: ExpressionInfoFactory): ExpressionInfo? = null

  /**
   * The default of null means the extension offers no normalized name.
   */
  open fun normalizeMemberName(name: String): String? = null
}

interface ExpressionInfoFactory {
  /**
   * Builds the expression info of an element in the given document.
   */
  fun create(element: PsiElement, document: Document): ExpressionInfo

  fun createNameMapper(file: VirtualFile, document: Document): NameMapper?
}
