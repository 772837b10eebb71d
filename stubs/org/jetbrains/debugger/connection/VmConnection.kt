// Stands in for the script-debugger library's connection to a VM: its state and the VM's event listeners.
package org.jetbrains.debugger.connection

import com.intellij.util.io.socketConnection.ConnectionStatus
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.DebugEventAdapter
import org.jetbrains.debugger.Vm
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionState(val status: ConnectionStatus, val message: String? = null)

abstract class VmConnection<T : Vm> {
  /** Null before the VM is attached and after the connection closes. */
  @Volatile var vm: T? = null
    protected set
  @Volatile var state = ConnectionState(ConnectionStatus.NOT_CONNECTED)
    private set
  private val stateListeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
  protected val debugListeners = CopyOnWriteArrayList<DebugEventAdapter>()

  fun addDebugListener(listener: DebugEventAdapter) {
    debugListeners.add(listener)
  }

  /** The listener gets every later state change. */
  fun stateChanged(listener: (ConnectionState) -> Unit) {
    stateListeners.add(listener)
  }

  protected fun setState(status: ConnectionStatus, message: String? = null) {
    val newState = ConnectionState(status, message)
    state = newState
    stateListeners.forEach { it(newState) }
  }

  /**
   * Unlike the library, which first detaches the VM and notifies its debug listener, this stub
   * only closes and returns an already resolved promise.
   */
  open fun detachAndClose(): Promise<*> {
    close("Detached", ConnectionStatus.DISCONNECTED)
    return resolvedPromise()
  }

  open fun close(message: String, status: ConnectionStatus) {
    vm = null
    setState(status, message)
  }
}
