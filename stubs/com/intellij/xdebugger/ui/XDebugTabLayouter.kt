// Stands in for the IDE's layout of a debugger tab.
package com.intellij.xdebugger.ui

open class XDebugTabLayouter
