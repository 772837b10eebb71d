// Stands in for the platform's promise library: a settle-once promise whose callbacks run synchronously.
package org.jetbrains.concurrency

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

interface Promise<T> {
  enum class State { PENDING, FULFILLED, REJECTED }

  val state: State

  fun <R> then(done: (T) -> R): Promise<R>
  fun <R> thenAsync(done: AsyncFunction<in T, R>): Promise<R>
  fun done(handler: (T) -> Unit): Promise<T>
  fun rejected(handler: (Throwable) -> Unit): Promise<T>
  fun processed(handler: (T?) -> Unit): Promise<T>
  /** For tests: waits for the result; throws the error on rejection and TimeoutException if still pending. */
  fun blockingGet(timeoutMs: Int): T?

  companion object {
    fun all(promises: Collection<Promise<*>>): Promise<*> {
      val result = AsyncPromise<Any?>()
      val left = AtomicInteger(promises.size)
      if (promises.isEmpty()) result.setResult(null)
      for (promise in promises) {
        promise.done { if (left.decrementAndGet() == 0) result.setResult(null) }.rejected { result.setError(it) }
      }
      return result
    }
  }
}

fun interface AsyncFunction<PARAM, RESULT> {
  fun `fun`(param: PARAM): Promise<RESULT>
}

open class AsyncPromise<T> : Promise<T> {
  @Volatile final override var state = Promise.State.PENDING
    private set
  private var result: T? = null
  private var error: Throwable? = null
  private val callbacks = ArrayList<() -> Unit>()

  fun setResult(result: T?) = settle(Promise.State.FULFILLED, result, null)
  fun setError(error: String) = setError(RuntimeException(error))
  fun setError(error: Throwable) = settle(Promise.State.REJECTED, null, error)

  private fun settle(newState: Promise.State, value: T?, cause: Throwable?): Boolean {
    val toRun = synchronized(this) {
      if (state != Promise.State.PENDING) return false
      result = value
      error = cause
      state = newState
      (this as Object).notifyAll()
      callbacks.toList().also { callbacks.clear() }
    }
    var failure: Throwable? = null
    for (callback in toRun) {
      try { callback() } catch (e: Throwable) { if (failure == null) failure = e }
    }
    // Rethrows the first handler failure to the caller of setResult or setError once every
    // callback has run; the platform's promise does not throw a handler's error from setResult or
    // setError.
    failure?.let { throw it }
    return true
  }

  private fun onSettled(callback: () -> Unit) {
    synchronized(this) { if (state == Promise.State.PENDING) { callbacks.add(callback); return } }
    callback()
  }

  @Suppress("UNCHECKED_CAST")
  private val value: T get() = result as T

  override fun done(handler: (T) -> Unit) = apply { onSettled { if (state == Promise.State.FULFILLED) handler(value) } }
  override fun rejected(handler: (Throwable) -> Unit) = apply { onSettled { if (state == Promise.State.REJECTED) handler(error!!) } }
  override fun processed(handler: (T?) -> Unit) = apply { onSettled { handler(if (state == Promise.State.FULFILLED) value else null) } }

  override fun <R> then(done: (T) -> R): Promise<R> {
    val derived = AsyncPromise<R>()
    onSettled {
      if (state == Promise.State.REJECTED) derived.setError(error!!)
      else try { derived.setResult(done(value)) } catch (e: Throwable) { derived.setError(e) }
    }
    return derived
  }

  override fun <R> thenAsync(done: AsyncFunction<in T, R>): Promise<R> {
    val derived = AsyncPromise<R>()
    onSettled {
      if (state == Promise.State.REJECTED) derived.setError(error!!)
      else try { done.`fun`(value).done { derived.setResult(it) }.rejected { derived.setError(it) } } catch (e: Throwable) { derived.setError(e) }
    }
    return derived
  }

  override fun blockingGet(timeoutMs: Int): T? {
    val deadline = System.currentTimeMillis() + timeoutMs
    synchronized(this) {
      while (state == Promise.State.PENDING) {
        val wait = deadline - System.currentTimeMillis()
        if (wait <= 0) throw TimeoutException("promise still pending after $timeoutMs ms")
        (this as Object).wait(wait)
      }
    }
    error?.let { throw it }
    return result
  }
}

fun resolvedPromise(): Promise<*> = resolvedPromise(null)

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().apply { setResult(result) }

fun <T> rejectedPromise(error: String): Promise<T> = AsyncPromise<T>().apply { setError(error) }

fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().apply { setError(error) }
