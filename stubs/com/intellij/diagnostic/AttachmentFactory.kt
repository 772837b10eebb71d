// Stands in for the IDE's error-report builders: a log event carrying file attachments.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

object AttachmentFactory {
  fun createAttachment(file: VirtualFile) = Attachment(file.path, VfsUtilCore.loadText(file))
}

object LogMessageEx {
  fun createEvent(userMessage: String, details: String, vararg attachments: Attachment) = IdeaLoggingEvent(userMessage, details, attachments.toList())
}
