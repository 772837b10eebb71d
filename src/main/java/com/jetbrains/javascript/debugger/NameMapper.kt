/*
 * Maps identifiers of a source file to the names they get in the generated script, using that
 * file's source map mappings. Only identifiers that a mapping begins at exactly are considered.
 * The generated text from that mapping to the next mapping on the same generated line, or to the
 * line's end, is cut down to a name. The map is built once, lazily, from the documents' texts at
 * first access, and trimName serves callers that trim expression fragments instead.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import org.jetbrains.debugger.sourcemap.MappingList
import org.jetbrains.debugger.sourcemap.SourceMap

/**
 * A letter, "_" or "$" followed by letters, digits, "_" or "$". The lookbehind keeps a match from
 * starting inside a longer word, so "foo.bar" gives "foo" and "bar" and nothing else.
 */
private val IDENTIFIER = Regex("(?<![\\p{L}\\d_$])[\\p{L}_$][\\p{L}\\d_$]*")

/**
 * The same character set as the regex's continuation, used on the generated side.
 */
private fun isIdentifierPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

/**
 * Maps the names of a source file to the names of its generated script, through the file's mappings
 * ([mappings], in source order) of [map].
 */
open class NameMapper(private val document: Document, private val generatedDocument: Document, private val mappings: MappingList,
                      private val map: SourceMap) {
  /** Source name to generated name, for each source identifier mapped to a differently named one; the first mapping wins. */
  val sourceToRawNames: Map<String, String> by lazy {
    // Keys stay in source order. With putIfAbsent, if "count" maps to "a" early and to "b" later,
    // "a" is kept.
    val result = LinkedHashMap<String, String>()
    for (match in IDENTIFIER.findAll(document.immutableCharSequence)) {
      val rawName = getRawName(match.range.first) ?: continue
      // Empty and unchanged names are left out, so the map lists only renamed identifiers.
      if (rawName.isNotEmpty() && rawName != match.value) {
        result.putIfAbsent(match.value, rawName)
      }
    }
    result
  }

  /** The generated name of the source identifier at [offset], or null if no mapping starts there. */
  private fun getRawName(offset: Int): String? {
    // Converts the document offset to a 0-based line and column, the coordinates the mappings use.
    val line = document.getLineNumber(offset)
    val column = offset - document.getLineStartOffset(line)
    val entry = mappings.get(line, column)
    // Only a mapping that begins exactly at the identifier counts; any other entry the lookup
    // returns is rejected.
    if (entry == null || entry.sourceLine != line || entry.sourceColumn != column) {
      return null
    }
    // the fragment runs to the next generated mapping or to the end of the line
    val lineStart = generatedDocument.getLineStartOffset(entry.generatedLine)
    val next = map.mappings.getNext(entry)
    // Example: generated line "var a=b;" with the entry at column 4 and the next mapping at column
    // 6 gives the fragment "a=", from which "a" is extracted.
    val end = if (next == null || next.generatedLine != entry.generatedLine) generatedDocument.getLineEndOffset(entry.generatedLine) else lineStart + next.generatedColumn
    return extractName(generatedDocument.immutableCharSequence.subSequence(lineStart + entry.generatedColumn, end))
  }

  /**
   * Subclasses may override this; the default takes the fragment's leading identifier.
   */
  open fun extractName(rawGeneratedName: CharSequence) = doExtractName(rawGeneratedName)

  companion object {
    /**
     * Trims a generated fragment of an expression. The last one may run to the end of the line, so it is cut at the first
     * character that cannot continue the expression (for example " = 1;" or an unbalanced ")").
     */
    @JvmStatic
    fun trimName(rawGeneratedName: CharSequence, isLastToken: Boolean): CharSequence {
      // The fragment is trimmed first; one that is not the last token already ends at the next
      // mapping and is returned as it is.
      val text = rawGeneratedName.trim()
      if (!isLastToken) {
        return text
      }

      // Example: "foo.bar(x) = 1;" keeps characters up to the space after ")" and gives
      // "foo.bar(x)". Anything inside brackets is kept, while an unmatched ")" or "]" ends the
      // name, so "a)" gives "a".
      var depth = 0
      for (i in text.indices) {
        val c = text[i]
        when {
          c == '(' || c == '[' -> depth++
          c == ')' || c == ']' -> if (depth == 0) return text.subSequence(0, i) else depth--
          depth == 0 && !isIdentifierPart(c) && c != '.' -> return text.subSequence(0, i)
        }
      }
      return text
    }
  }
}

/** The identifier the generated fragment starts with (leading whitespace skipped). */
fun doExtractName(rawGeneratedName: CharSequence): String {
  // Leading whitespace is skipped; a blank fragment gives "".
  val start = rawGeneratedName.indexOfFirst { !it.isWhitespace() }
  if (start == -1) {
    return ""
  }
  var end = start
  // Stops at the first character that cannot be part of an identifier: "  a=b" gives "a", and a
  // fragment starting with "=" gives "".
  while (end < rawGeneratedName.length && isIdentifierPart(rawGeneratedName[end])) {
    end++
  }
  return rawGeneratedName.substring(start, end)
}

fun warnSeveralMapping(element: PsiElement) {
  // The path is null in the message when the file has no virtual file.
  LOG.warn("Several generated names for \"${element.text}\" in ${element.containingFile.virtualFile?.path}, its text is evaluated")
}
