// Stands in for the platform's value holders: a mutable holder, a predicate and computed-once values.
package com.intellij.openapi.util

class Ref<T>(private var value: T? = null) {
  fun get() = value

  fun set(value: T?) {
    this.value = value
  }
}

fun interface Condition<T> {
  fun value(t: T): Boolean
}

abstract class NotNullLazyValue<T : Any> {
  private var cached: T? = null

  protected abstract fun compute(): T

  val value: T
    get() = cached ?: compute().also { cached = it }
}

abstract class NullableLazyValue<T> {
  private var computed = false
  private var cached: T? = null

  protected abstract fun compute(): T?

  val value: T?
    get() {
      if (!computed) {
        cached = compute()
        computed = true
      }
      return cached
    }
}
