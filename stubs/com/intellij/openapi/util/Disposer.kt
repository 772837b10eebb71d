// Stands in for the platform's disposal registry: dispose once, then isDisposed.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.WeakHashMap

object Disposer {
  private val disposed = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>()))

  fun isDisposed(disposable: Disposable) = disposable in disposed

  fun dispose(disposable: Disposable) {
    if (disposed.add(disposable)) disposable.dispose()
  }
}
