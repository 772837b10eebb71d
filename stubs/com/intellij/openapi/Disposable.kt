// Stands in for the platform's disposable resource (see Disposer).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
