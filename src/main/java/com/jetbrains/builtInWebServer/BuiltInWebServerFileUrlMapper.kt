/*
 * Maps between project files and URLs served by the built-in web server. Going from file to URL is
 * handed to BuiltInWebBrowserUrlProvider. Going from URL to file checks the authority, matches the
 * first path segment against the project, and resolves the rest through the project's
 * WebServerPathToFileManager.
 */
package com.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider
import org.jetbrains.builtInWebServer.compareNameAndProjectBasePath
import org.jetbrains.builtInWebServer.WebServerPathToFileManager

class BuiltInWebServerFileUrlMapper : FileUrlMapper()  {
  override fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?): MutableList<Url> {
    return BuiltInWebBrowserUrlProvider.getUrls(file, project, currentAuthority)
  }

  override fun getFile(url: Url, project: Project, requestor: Url?): VirtualFile? {
    // An authority that compareAuthority rejects gives null before the path is parsed.
    if (!BuiltInWebBrowserUrlProvider.compareAuthority(url.authority)) {
      return null
    }

    val projectName = project.name
    val path = url.path
    // The first segment ends at this offset. For example, "/proj/src/a.js" gives offset 5, name
    // "proj" and remainder "src/a.js".
    val offset = path.indexOf('/', 1)
    // The path starts with "/", so the first segment, from index 1, must be the project name (ignoring case on
    // case-insensitive file systems) or name the project's base directory.
    val name = path.substring(1, if (offset == -1) path.length else offset)
    if (!name.equals(projectName, !SystemInfoRt.isFileSystemCaseSensitive) && !compareNameAndProjectBasePath(name, project)) {
      return null
    }

    // "/proj" (offset -1) and "/proj/" (slash as the last character) both resolve as the empty
    // relative path.
    return WebServerPathToFileManager.getInstance(project).findVirtualFile(if (offset == -1 || offset == path.length - 1) "" else path.substring(offset + 1))
  }
}
