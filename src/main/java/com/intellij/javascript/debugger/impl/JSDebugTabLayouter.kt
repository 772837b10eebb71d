/*
 * Lays out the debug tab for a JavaScript debug process, adding nothing to the platform layout.
 */
package com.intellij.javascript.debugger.impl

import com.intellij.xdebugger.ui.XDebugTabLayouter
import com.jetbrains.javascript.debugger.JavaScriptDebugProcess

class JSDebugTabLayouter(debugProcess: JavaScriptDebugProcess<*>) : XDebugTabLayouter()
