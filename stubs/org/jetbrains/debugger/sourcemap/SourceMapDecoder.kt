// Stands in for the script-debugger library's Source Map v3 decoder (JSON via Gson, mappings in Base64 VLQ).
package org.jetbrains.debugger.sourcemap

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

private const val BASE64_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

/** Returns null for a map that is not version 3 or has no mappings; malformed JSON or VLQ throws [JsonParseException]. */
fun decodeSourceMap(data: CharSequence, sourceResolverFactory: (sourceUrls: List<String>, sourceContents: MutableList<String>?) -> SourceResolver): SourceMap? {
  val text = data.toString().let { if (it.startsWith(")]}")) it.substringAfter('\n', "") else it }
  val json = JsonParser.parseString(text) as? JsonObject ?: return null
  fun string(name: String) = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
  val mappingsText = string("mappings")
  // An index map, which has sections instead of a mappings string, gives null here; the library's
  // decoder reads its sections.
  if (string("version")?.toDoubleOrNull() != 3.0 || mappingsText.isNullOrEmpty()) return null

  val sourceRoot = string("sourceRoot").orEmpty().let { if (it.isEmpty() || it.endsWith('/')) it else "$it/" }
  val sources = json.list("sources").map { raw ->
    val source = raw.orEmpty()
    if (sourceRoot.isEmpty() || source.startsWith('/') || source.contains("://")) source else sourceRoot + source
  }
  @Suppress("UNCHECKED_CAST")
  val sourceContents = if (json.has("sourcesContent")) json.list("sourcesContent").toMutableList() as MutableList<String> else null
  val entries = decodeMappings(mappingsText, json.list("names"))
  val resolver = sourceResolverFactory(sources, sourceContents)
  val bySource = Array(sources.size) { index ->
    SortedMappingList(entries.filter { it.source == index }.sortedWith(compareBy({ it.sourceLine }, { it.sourceColumn })), true)
  }
  return SourceMap(string("file"), SortedMappingList(entries.sortedWith(MAPPING_COMPARATOR_BY_GENERATED_POSITION), false), bySource, resolver)
}

private fun JsonObject.list(name: String): List<String?> =
  (get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: emptyList<JsonElement>()).map { if (it.isJsonNull) null else it.asString }

private fun decodeMappings(text: String, names: List<String?>): List<MappingEntry> {
  val result = ArrayList<MappingEntry>()
  var source = 0
  var sourceLine = 0
  var sourceColumn = 0
  var name = 0
  for ((line, lineText) in text.split(';').withIndex()) {
    var column = 0
    for (segment in lineText.split(',')) {
      if (segment.isEmpty()) continue
      val fields = decodeVlq(segment)
      column += fields[0]
      if (fields.size < 4) {
        result.add(MappingEntry(line, column, -1, -1, -1, null))
        continue
      }
      source += fields[1]
      sourceLine += fields[2]
      sourceColumn += fields[3]
      if (fields.size > 4) name += fields[4]
      result.add(MappingEntry(line, column, source, sourceLine, sourceColumn, if (fields.size > 4) names.getOrNull(name) else null))
    }
  }
  return result
}

private fun decodeVlq(segment: String): List<Int> {
  val values = ArrayList<Int>(5)
  var value = 0
  var shift = 0
  for (c in segment) {
    val digit = BASE64_DIGITS.indexOf(c)
    if (digit < 0) throw JsonParseException("Invalid Base64 VLQ character '$c' in mappings")
    value += (digit and 31) shl shift
    if (digit and 32 != 0) {
      shift += 5
    }
    else {
      values.add(if (value and 1 == 0) value ushr 1 else -(value ushr 1))
      value = 0
      shift = 0
    }
  }
  if (shift != 0) throw JsonParseException("Truncated Base64 VLQ segment '$segment' in mappings")
  return values
}
