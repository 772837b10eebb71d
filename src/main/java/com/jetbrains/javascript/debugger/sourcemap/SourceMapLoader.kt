/*
 * Finds and loads JavaScript source maps for the debugger. loadSourceMapData reads a map from a
 * local file or downloads it over http or https. getSourceMapUrl pulls the sourceMappingURL
 * reference from the end of a script: for local files it reads only the last non-empty line
 * through tail, and for other virtual files it loads the whole content. Data URIs are decoded by
 * getStringFromDataUri and loadFromDataUri, and canonicalizeUrl resolves relative references
 * against a base URL. Most failures are logged and returned as null rather than thrown.
 */
package com.jetbrains.javascript.debugger.sourcemap

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.CharsetToolkit
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Base64
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.URLUtil
import com.intellij.util.net.HttpConfigurable
import com.intellij.xdebugger.XDebugSession
import io.netty.util.CharsetUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.text.Charsets
import org.apache.http.HttpResponse
import org.apache.http.client.ResponseHandler
import org.apache.http.client.fluent.Request
import org.jetbrains.debugger.sourcemap.doCanonicalize
import org.jetbrains.io.JsonReaderEx.CharSequenceBackedByChars
import org.jetbrains.io.LocalFileFinder
import org.jetbrains.rpc.LOG

/**
 * Needs a line break before the reference, and the trailing $ (no MULTILINE) anchors at end of
 * input, so only a reference on the last line of the full content matches.
 */
private val REFERENCE_PATTERN_FILE = Pattern.compile("""[\r\n]$REFERENCE_LINE""")

/**
 * Used on the single line returned by tail(), so no preceding line break is needed.
 */
private val REFERENCE_PATTERN_LINE = Pattern.compile(REFERENCE_LINE)

fun loadSourceMapData(parsedUrl: Url): CharSequence? {
  if (parsedUrl.isInLocalFileSystem) {
    try {
      val file = LocalFileFinder.findFile(parsedUrl.path)
      return file?.loadFile()
    }
    catch (e: IOException) {
      LOG.info(e)
      return null
    }
  }
  else if (parsedUrl.scheme != "http" && parsedUrl.scheme != "https") {
    // Schemes other than file, http and https are rejected here, before any network call.
    LOG.warn("Cannot load source map from '$parsedUrl': scheme ${parsedUrl.scheme} is not supported")
    return null
  }

  // The elapsed time is logged in the finally block, only when debug logging is enabled.
  val startTime = System.nanoTime()

  val url = parsedUrl.toExternalForm()
  try {
    return Request.Get(url).connectTimeout(HttpConfigurable.CONNECTION_TIMEOUT).socketTimeout(HttpConfigurable.READ_TIMEOUT)
      .execute().handleResponse(object : ResponseHandler<CharSequence> {
        override fun handleResponse(response: HttpResponse): CharSequence? {
          val statusLine = response.statusLine
          // Any status of 400 or above yields null instead of a body.
          if (statusLine.statusCode >= 400) {
            return null
          }

          val entity = response.entity
          if (entity != null) {
            val length = entity.contentLength
            // A declared length of zero means an empty body, so no map is returned.
            if (length == 0L) {
              return null
            }

            val reader = InputStreamReader(entity.content, Charsets.UTF_8)
            // A positive Content-Length presizes the buffer; a negative one means the length is
            // unknown, so the text is read adaptively.
            return if (length > 0) loadFile(reader, length.toInt()) else CharSequenceBackedByChars(FileUtil.adaptiveLoadText(reader))
          }
          return null
        }
      })
  }
  catch (e: Exception) {
    // Any failure, including timeouts and I/O errors, is logged and falls through to the final
    // null.
    LOG.error(e)
  }
  finally {
    if (LOG.isDebugEnabled) {
      LOG.debug(String.format("Load $url took %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)))
    }
  }
  return null
}

private const val REFERENCE_LINE = """//(?:@|#)[ \t]sourceMappingURL=[ \t]*(?:file://)?([^\r\n]*)\s*(?:\*/\s*)?$"""

fun getStringFromDataUri(dataUrl: String): String? {
  // The code treats group 3 as the encoding marker and group 4 as the payload; unquoting lets a
  // quoted URI still match.
  val matcher = URLUtil.DATA_URI_PATTERN.matcher(StringUtil.unquoteString(dataUrl))
  if (matcher.matches()) {
    try {
      val data = matcher.group(4)
      return if (";base64".equals(matcher.group(3), ignoreCase = true)) String(Base64.decode(data), Charsets.UTF_8) else data
    }
    catch (e: IllegalArgumentException) {
      LOG.warn(e)
    }
  }
  return null
}

fun loadFromDataUri(sourceMapUrl: String, baseFileUrl: Url, session: XDebugSession?): CharSequence? {
  val sourceMapData = getStringFromDataUri(sourceMapUrl)
  if (sourceMapData == null) {
    val message = "Cannot decode sourcemap data URI $baseFileUrl"
    session?.reportError(message)
    LOG.error(message)
    return null
  }
  // An undecodable URI is reported to the session, but data that decodes to empty is quietly
  // treated as no map.
  return if (sourceMapData.isEmpty()) null else sourceMapData
}

/**
 * A URL containing "://" is already absolute and is used as is, as is any URL when there is no
 * base.
 */
fun canonicalizeUrl(url: String, baseUrl: Url?): Url = if (baseUrl == null || url.contains("://")) Urls.newFromEncoded(url) else doCanonicalize(url, baseUrl, true, false)

/**
 * A VirtualFile is decoded with its own charset, while the File variant below always assumes
 * UTF-8.
 */
fun VirtualFile.loadFile() = loadFile(InputStreamReader(inputStream, charset), length.toInt())

fun File.loadFile() = loadFile(InputStreamReader(FileInputStream(this), Charsets.UTF_8), length().toInt())

/**
 * length is a byte count, so the text can be shorter; for example, 10 bytes holding one two-byte
 * UTF-8 character give 9 chars, and n marks the real end.
 */
private fun loadFile(reader: InputStreamReader, length: Int) = reader.use {
  val buffer = CharArray(length)
  var n = 0
  while (n < buffer.size) {
    val count = it.read(buffer, n, buffer.size - n)
    if (count <= 0) {
      break
    }
    n += count
  }
  CharSequenceBackedByChars(buffer, 0, n)
}

fun VirtualFile.getSourceMapUrl(): String? {
  try {
    if (isInLocalFileSystem) {
      return File(path).getSourceMapUrl()
    }
    else {
      return getSourceMapUrl(loadFile(), REFERENCE_PATTERN_FILE)
    }
  }
  catch (e: IOException) {
    LOG.error(e)
    return null
  }
}

fun File.getSourceMapUrl(): String? = getSourceMapUrl(tail(), REFERENCE_PATTERN_LINE)

/**
 * Returns the first match's group 1, or null when there is no content or no match.
 */
private fun getSourceMapUrl(string: CharSequence?, pattern: Pattern) = string?.let { pattern.matcher(it) }?.run { if (find()) group(1) else null }

// Reads the file backwards chunk by chunk and returns its last non-empty line
fun File.tail(): CharSequence? {
  val length = length().toInt()
  // Reading happens in chunks of at most 4096 bytes, starting from the end of the file.
  var bufferSize = Math.min(4096, length)

  FileInputStream(this).use {
    var trim = true
    var lineBuilder: StringBuilder? = null
    var decoded: CharBuffer? = null
    val fileChannel = it.channel
    val buffer = ByteBuffer.allocate(bufferSize)
    var start = length - bufferSize
    while (start >= 0) {
      fileChannel.position(start.toLong())
      var count = 0
      while (count < bufferSize) {
        val n = fileChannel.read(buffer)
        if (n <= 0) {
          break
        }
        count += n
      }

      for (i in buffer.position() - 1 downTo 0) {
        val b = buffer.get(i).toInt()
        // Trailing CR and LF bytes are cut off by lowering the limit, so they are never decoded.
        if (trim) {
          if (b == '\n'.code || b == '\r'.code) {
            buffer.limit(i)
            continue
          }
          trim = false
        }

        // The line starts right after this newline; those bytes are decoded and placed before the
        // text of later chunks.
        if (b == '\n'.code) {
          buffer.position(i + 1)
          if (decoded == null) {
            decoded = CharBuffer.allocate(buffer.remaining())
          }
          decodeString(buffer, decoded!!)
          return if (lineBuilder == null) decoded else lineBuilder!!.insert(0, decoded)
        }
      }

      // No newline in this chunk, so the whole chunk belongs to the line and is prepended.
      if (lineBuilder == null) {
        lineBuilder = StringBuilder(bufferSize * 2)
      }

      if (decoded == null) {
        decoded = CharBuffer.allocate(bufferSize)
      }

      buffer.position(0)
      decodeString(buffer, decoded!!)
      lineBuilder!!.insert(0, decoded)
      buffer.clear()
      decoded!!.clear()

      if (start == 0) {
        break
      }
      else if (start < bufferSize) {
        bufferSize = start
        buffer.limit(bufferSize)
        start = 0
      }
      else {
        start -= bufferSize
      }
    }
  }
  return null
}

private fun decodeString(byteBuffer: ByteBuffer, charBuffer: CharBuffer) {
  val decoder = CharsetUtil.getDecoder(CharsetToolkit.UTF8_CHARSET)
  var result = decoder.decode(byteBuffer, charBuffer, true)
  // Any result other than underflow is raised as an exception; flip then makes the decoded chars
  // readable.
  if (!result.isUnderflow) {
    result.throwException()
  }

  result = decoder.flush(charBuffer)
  if (!result.isUnderflow) {
    result.throwException()
  }
  charBuffer.flip()
}
