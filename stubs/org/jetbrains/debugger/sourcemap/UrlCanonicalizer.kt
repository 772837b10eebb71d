// Stands in for the script-debugger library's resolution of source map and source URLs against a base URL.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url
import com.intellij.util.Urls

private val SCHEME_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

fun canonicalizeUrl(url: String, baseUrl: Url, isFilesOnlyInLocalFileSystem: Boolean, baseUrlIsFile: Boolean): Url {
  return when {
    SCHEME_PATTERN.containsMatchIn(url) -> Urls.newFromEncoded(url) // file:// gives a local file
    url.length > 2 && url[0].isLetter() && url[1] == ':' && (url[2] == '/' || url[2] == '\\') -> Urls.newLocalFileUrl(url.replace('\\', '/'))
    else -> doCanonicalize(url, baseUrl, baseUrlIsFile, isFilesOnlyInLocalFileSystem)
  }
}

/** [url] is relative, root-absolute or protocol-relative; a local base gives a local result. */
fun doCanonicalize(url: String, baseUrl: Url, baseUrlIsFile: Boolean, asLocalFileIfAbsolute: Boolean): Url {
  if (url.startsWith("//")) return Urls.newFromEncoded("${baseUrl.scheme ?: "http"}:$url")
  val local = baseUrl.isInLocalFileSystem || asLocalFileIfAbsolute && url.startsWith('/')
  val path = if (url.startsWith('/')) url else {
    val basePath = baseUrl.path
    (if (baseUrlIsFile) basePath.substring(0, basePath.lastIndexOf('/') + 1) else basePath.trimEnd('/') + "/") + url
  }
  val normalized = normalize(Urls.decode(path))
  return if (local) Urls.newLocalFileUrl(normalized) else Urls.newUrl(baseUrl.scheme ?: "http", baseUrl.authority ?: "", normalized)
}

private fun normalize(path: String): String {
  val segments = ArrayList<String>()
  val parts = path.split('/')
  for ((i, segment) in parts.withIndex()) {
    when {
      segment == "." || segment.isEmpty() && i in 1 until parts.size - 1 -> {}
      segment == ".." -> if (segments.size > 1) segments.removeAt(segments.size - 1)
      else -> segments.add(segment)
    }
  }
  return segments.joinToString("/").let { if (path.startsWith('/') && !it.startsWith('/')) "/$it" else it }
}
