// Stands in for the IDE's extension form of rejectedErrorReporter.
package com.intellij.xdebugger.util

import com.intellij.xdebugger.XDebugSession

fun XDebugSession?.rejectedErrorReporter(description: String? = null) = rejectedErrorReporter(this, description)
