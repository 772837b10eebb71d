/*
 * Base for collecting VM variables as completion entries. Subclasses fill nameToPsiTypeName and
 * lookupElements while variablesLoader runs, and getLookupElements waits for that load before
 * copying the list. backendTypeNameToPsiTypeName turns a VM value's type into a JavaScript type
 * name for such entries.
 */
package com.jetbrains.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElement
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

/**
 * Variables of the VM offered for completion, loaded once by [variablesLoader].
 */
internal abstract class VariablesHolder(protected val viewSupport: DebuggerViewSupport) {
  abstract val variablesLoader: AsyncValueLoader<Boolean>

  /** Variable name to its JavaScript type name. */
  protected val nameToPsiTypeName: MutableMap<String, String?> = LinkedHashMap()
  protected val lookupElements: MutableList<LookupElement> = ArrayList()

  /**
   * Copies the list after loading, so later additions don't change a list already returned.
   */
  fun getLookupElements(): Promise<List<LookupElement>> = variablesLoader.get().then { lookupElements.toList() }
}

/** The JavaScript type name of a VM value (the class name for an object), or null for null, undefined and unknown. */
fun backendTypeNameToPsiTypeName(value: Value?): String? {
  return when (value?.type) {
    ValueType.NUMBER -> "Number"
    ValueType.STRING -> "String"
    ValueType.BOOLEAN -> "Boolean"
    ValueType.FUNCTION -> "Function"
    ValueType.ARRAY -> "Array"
    // An object without a class name falls back to Object.
    ValueType.OBJECT -> (value as? ObjectValue)?.className ?: "Object"
    else -> null
  }
}
