// Stands in for the platform's lazily loaded, cached async value.
package org.jetbrains.concurrency

abstract class AsyncValueLoader<T> {
  @Volatile private var promise: Promise<T>? = null

  protected open fun isCancelOnReject(): Boolean = false

  protected abstract fun load(promise: AsyncPromise<T>): Promise<T>

  fun get(): Promise<T> {
    promise?.let { return it }
    synchronized(this) {
      promise?.let { return it }
      val loaded = load(AsyncPromise())
      promise = loaded
      if (isCancelOnReject()) loaded.rejected { synchronized(this) { if (promise === loaded) promise = null } }
      return loaded
    }
  }

  fun reset() {
    promise = null
  }
}
