// Stands in for the IDE's process handler of a debug session that runs no process of its own.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler

class DefaultDebugProcessHandler : ProcessHandler()
