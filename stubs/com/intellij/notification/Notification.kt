// Stands in for the IDE's balloon notifications: a shown notification is kept in Notification.shown.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationDisplayType { BALLOON }

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType, val isLogByDefault: Boolean) {
  fun createNotification(content: String, type: MessageType) = Notification(displayId, content, type)
}

class Notification(val groupId: String, val content: String, val type: MessageType) {
  /**
   * Only appends to shown and ignores the project; the IDE displays the notification.
   */
  fun notify(project: Project?) {
    shown.add(this)
  }

  companion object {
    val shown: MutableList<Notification> = CopyOnWriteArrayList()
  }
}
