// Stands in for the debugger's connection to a JavaScript runtime: opening it attaches a StandInVm.
package org.jetbrains.debugger.connection

import com.intellij.util.io.socketConnection.ConnectionStatus
import org.jetbrains.debugger.StandInVm

class StandInVmConnection : VmConnection<StandInVm>() {
  fun open(): StandInVm {
    val vm = StandInVm { event -> debugListeners.forEach(event) }
    this.vm = vm
    setState(ConnectionStatus.CONNECTED)
    return vm
  }

  /** The runtime goes away without a detach. */
  fun drop() = debugListeners.forEach { it.disconnected() }
}
