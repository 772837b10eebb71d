/*
 * Tells whether a URL points at the IDE's built-in web server, judged by its authority; local file
 * URLs never do.
 */
package com.jetbrains.javascript.debugger

import com.intellij.util.Url
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider

object JsFileUtil {
  fun isOnBuiltInWebServer(url: Url) = !url.isInLocalFileSystem && isOnBuiltInWebServerByAuthority(url.authority)

  fun isOnBuiltInWebServerByAuthority(authority: String?) = BuiltInWebBrowserUrlProvider.compareAuthority(authority)
}
