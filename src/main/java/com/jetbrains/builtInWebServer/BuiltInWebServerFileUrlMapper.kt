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
    if (!BuiltInWebBrowserUrlProvider.compareAuthority(url.authority)) {
      return null
    }

    val projectName = project.getName()
    val path = url.path
    // The path starts with "/", so the project name is matched from index 1, ignoring case on
    // case-insensitive file systems. This is only a prefix check.
    if (!path.regionMatches(1, projectName, 0, projectName.length, !SystemInfoRt.isFileSystemCaseSensitive) && !compareNameAndProjectBasePath(projectName, project)) {
      return null
    }

    val offset = path.indexOf('/', 1)
    // Drops the leading "/projectName/" segment, so "/proj/a/b.js" gives "a/b.js", and "/proj" or
    // "/proj/" gives an empty path.
    return WebServerPathToFileManager.getInstance(project).findVirtualFile(if (offset == -1 || offset == path.length - 1) "" else path.substring(offset + 1))
  }
}
