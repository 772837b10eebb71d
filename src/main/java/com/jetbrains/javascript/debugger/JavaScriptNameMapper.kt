/*
 * Supplies the JavaScript name mapper for source maps, passing each raw generated name through
 * doExtractName to get the mapped name.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.editor.Document
import org.jetbrains.debugger.sourcemap.MappingList
import org.jetbrains.debugger.sourcemap.SourceMap

class JavaScriptNameMapper(document: Document, generatedDocument: Document, mappingList: MappingList, map: SourceMap) : NameMapper(document, generatedDocument, mappingList, map) {
  override fun extractName(rawGeneratedName: CharSequence): String = doExtractName(rawGeneratedName)
}
