/*
 * Provides the debugger's expression editors; adds nothing to its base class.
 */
package com.intellij.javascript.debugger.impl

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

class JSDebuggerEditorsProvider : XDebuggerEditorsProvider()
