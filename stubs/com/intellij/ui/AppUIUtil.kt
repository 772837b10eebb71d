// Stands in for the IDE's UI-thread helper: there is no UI thread, so the runnable runs at once.
package com.intellij.ui

object AppUIUtil {
  fun invokeOnEdt(runnable: Runnable) = runnable.run()
}
