// Stands in for the platform's URL factory: local file URLs (a path, no scheme) and scheme://authority/path?parameters.
package com.intellij.util

import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VirtualFile
import java.net.URLDecoder
import java.util.Objects

object Urls {
  private val SCHEME_URL = Regex("([a-zA-Z][a-zA-Z0-9+.-]*)://(.*)", RegexOption.DOT_MATCHES_ALL)

  fun newLocalFileUrl(path: String): Url = UrlImpl(null, null, FileUtilRt.toSystemIndependentName(path), null)

  fun newLocalFileUrl(file: VirtualFile) = newLocalFileUrl(file.path)

  fun newUrl(scheme: String, authority: String?, path: String): Url = UrlImpl(scheme, authority, path, null)

  // A string with no scheme is a path.
  fun newFromEncoded(url: String) = parse(url, true) ?: newLocalFileUrl(decode(url))

  fun newFromIdea(url: CharSequence) = parseFromIdea(url) ?: newLocalFileUrl(url.toString())

  // A VFS URL (file:///a/b.js, http://host/b.js) or an absolute path; null for anything else.
  fun parseFromIdea(url: CharSequence) = parse(url.toString(), false) ?: url.toString().takeIf { it.startsWith('/') }?.let { newLocalFileUrl(it) }

  fun equals(a: Url?, b: Url?, caseSensitive: Boolean, ignoreParameters: Boolean): Boolean {
    if (a == null || b == null) return a === b
    return a.scheme.equals(b.scheme, true) && a.authority.orEmpty().equals(b.authority.orEmpty(), true) &&
           a.path.equals(b.path, !caseSensitive) && (ignoreParameters || a.parameters == b.parameters)
  }

  fun equalsIgnoreParameters(url: Url, urls: Collection<Url>, caseSensitive: Boolean) = urls.any { equals(url, it, caseSensitive, true) }

  private fun parse(url: String, encoded: Boolean): Url? {
    val (scheme, rest) = SCHEME_URL.matchEntire(url)?.destructured ?: return null
    if (scheme.equals("file", true)) return newLocalFileUrl(if (encoded) decode(rest) else rest)
    val pathStart = rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it == -1) rest.length else it }
    val parametersStart = rest.indexOfAny(charArrayOf('?', '#'), pathStart).let { if (it == -1) rest.length else it }
    val path = rest.substring(pathStart, parametersStart)
    return UrlImpl(scheme, rest.substring(0, pathStart), if (encoded) decode(path) else path, rest.substring(parametersStart).ifEmpty { null })
  }

  internal fun decode(s: String) = runCatching { URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(s)
}

private class UrlImpl(private val scheme: String?, private val authority: String?, private val decodedPath: String,
                      private val parameters: String?) : Url {
  override fun getPath() = decodedPath
  override fun isInLocalFileSystem() = scheme == null
  override fun getScheme() = scheme
  override fun getAuthority() = authority
  override fun getParameters() = parameters
  override fun trimParameters(): Url = if (parameters == null) this else UrlImpl(scheme, authority, decodedPath, null)
  override fun toDecodedForm() = format(decodedPath)

  // The path percent-encoded; a local URL is its path.
  override fun toExternalForm() = format(decodedPath.toByteArray(Charsets.UTF_8).joinToString("") {
    val c = it.toInt() and 0xff
    if (c < 128 && (c.toChar().isLetterOrDigit() || c.toChar() in "/-._~!$&'()*+,;=:@")) c.toChar().toString() else "%%%02X".format(c)
  })

  private fun format(path: String) = if (scheme == null) decodedPath else "$scheme://${authority.orEmpty()}$path${parameters.orEmpty()}"

  override fun toString() = toExternalForm()

  override fun equals(other: Any?) = other is UrlImpl && scheme == other.scheme && authority.orEmpty() == other.authority.orEmpty() &&
                                     decodedPath == other.decodedPath && parameters == other.parameters

  override fun hashCode() = Objects.hash(scheme, authority.orEmpty(), decodedPath, parameters)
}
