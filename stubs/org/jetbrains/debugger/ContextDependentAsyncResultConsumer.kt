// Stands in for the script-debugger library's consumer of an async result that applies only while its context is current.
package org.jetbrains.debugger

/**
 * This stub never checks that suspendContext is still current before consume; the library's
 * consumer drops results of an obsolete context.
 */
abstract class ContextDependentAsyncResultConsumer<T>(protected val suspendContext: SuspendContext<*>) {
  abstract fun consume(result: T?, vm: Vm)
}
