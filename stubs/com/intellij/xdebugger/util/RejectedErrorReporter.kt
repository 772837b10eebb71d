// Stands in for the IDE's reporter of a rejected promise as a session error.
package com.intellij.xdebugger.util

import com.intellij.xdebugger.XDebugSession

fun rejectedErrorReporter(session: XDebugSession?, description: String? = null): (Throwable) -> Unit =
  { session?.reportError((description ?: "") + (it.message ?: it.toString())) }
