// Stands in for the script-debugger library's bookkeeping between IDE line breakpoints and VM breakpoints.
package org.jetbrains.debugger

import com.intellij.openapi.util.Ref
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class LineBreakpointManager(private val process: DebugProcessImpl<*>) {
  /** VM breakpoint to the IDE breakpoints sharing it (not run-to-location ones). */
  protected val vmToIdeBreakpoints: MutableMap<Breakpoint, MutableList<XLineBreakpoint<*>>> = ConcurrentHashMap()
  private val ideToVmBreakpoints = ConcurrentHashMap<XLineBreakpoint<*>, MutableList<Breakpoint>>()
  private val registered = ConcurrentHashMap.newKeySet<XLineBreakpoint<*>>()
  private val runToLocationBreakpoints = CopyOnWriteArrayList<Breakpoint>()
  private val lock = Any()

  protected abstract fun computeLocations(breakpoint: XLineBreakpoint<*>): List<Location>

  protected abstract fun createTarget(breakpoint: XLineBreakpoint<*>?, breakpointManager: BreakpointManager, location: Location, isTemporary: Boolean): BreakpointTarget

  protected abstract fun doRunToLocation(position: XSourcePosition): List<Breakpoint>

  open fun beforeBreakpointRemoved(breakpoint: XLineBreakpoint<*>, disable: Boolean) {
  }

  protected open fun checkDuplicates(newTarget: BreakpointTarget, location: Location, breakpointManager: BreakpointManager): Breakpoint? =
    breakpointManager.getBreakpoints().firstOrNull {
      it.enabled && it.target == newTarget && it.line == location.line && (it.column == Breakpoint.EMPTY_VALUE || it.column == location.column)
    }

  internal fun register(breakpoint: XLineBreakpoint<*>) {
    registered.add(breakpoint)
    setBreakpoint(breakpoint, computeLocations(breakpoint))
  }

  internal fun unregister(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    registered.remove(breakpoint)
    beforeBreakpointRemoved(breakpoint, temporary)
    doRemoveBreakpoint(breakpoint)
  }

  /** promiseRef gets this call's promise, or null when nothing was sent to the VM. */
  fun setBreakpoint(breakpoint: XLineBreakpoint<*>, locations: List<Location>, promiseRef: Ref<Promise<*>>? = null) {
    promiseRef?.set(null)
    val breakpointManager = process.vm?.breakpointManager ?: return
    for (location in locations) {
      val target = createTarget(breakpoint, breakpointManager, location, false)
      val vmBreakpoint = checkDuplicates(target, location, breakpointManager)
                         ?: breakpointManager.setBreakpoint(target, location.line, location.column).also { promiseRef?.set(resolvedPromise()) }
      synchronized(lock) {
        vmToIdeBreakpoints.getOrPut(vmBreakpoint) { CopyOnWriteArrayList() }.add(breakpoint)
        ideToVmBreakpoints.getOrPut(breakpoint) { CopyOnWriteArrayList() }.add(vmBreakpoint)
      }
    }
  }

  protected fun doSetBreakpoint(breakpoint: XLineBreakpoint<*>?, location: Location, isTemporary: Boolean): Breakpoint? {
    val breakpointManager = process.vm?.breakpointManager ?: return null
    return breakpointManager.setBreakpoint(createTarget(breakpoint, breakpointManager, location, isTemporary), location.line, location.column)
  }

  fun doRemoveBreakpoint(breakpoint: XLineBreakpoint<*>) {
    val unused = synchronized(lock) {
      (ideToVmBreakpoints.remove(breakpoint) ?: return).filter {
        val list = vmToIdeBreakpoints[it]
        list?.remove(breakpoint)
        list.isNullOrEmpty().also { unused -> if (unused) vmToIdeBreakpoints.remove(it) }
      }
    }
    process.vm?.breakpointManager?.let { manager -> unused.forEach { manager.remove(it) } }
  }

  fun removeAllBreakpoints(): Promise<*> {
    synchronized(lock) {
      vmToIdeBreakpoints.clear()
      ideToVmBreakpoints.clear()
    }
    runToLocationBreakpoints.clear()
    return process.vm?.breakpointManager?.removeAll() ?: resolvedPromise()
  }

  fun updateAllBreakpoints() {
    for (breakpoint in registered) {
      doRemoveBreakpoint(breakpoint)
      setBreakpoint(breakpoint, computeLocations(breakpoint))
    }
  }

  fun runToLocation(position: XSourcePosition) {
    clearRunToLocationBreakpoints()
    val breakpoints = doRunToLocation(position)
    runToLocationBreakpoints.addAll(breakpoints)
    if (breakpoints.isNotEmpty()) process.resume()
  }

  fun isRunToCursorBreakpoints(breakpoints: List<Breakpoint>) = breakpoints.any { runToLocationBreakpoints.contains(it) }

  fun clearRunToLocationBreakpoints() {
    if (runToLocationBreakpoints.isEmpty()) return
    val breakpointManager = process.vm?.breakpointManager
    for (breakpoint in runToLocationBreakpoints) {
      breakpointManager?.remove(breakpoint)
    }
    runToLocationBreakpoints.clear()
  }
}

class LineBreakpointHandler(breakpointTypeClass: Class<*>, private val manager: LineBreakpointManager) : XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) = manager.register(breakpoint)

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) = manager.unregister(breakpoint, temporary)
}
