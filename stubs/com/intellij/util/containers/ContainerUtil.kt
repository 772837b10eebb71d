// Stands in for the platform's collection helpers and collections (multimap, ordered set, object-to-int map).
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  fun <T> createConcurrentList(): MutableList<T> = CopyOnWriteArrayList()

  // Its iterator supports remove().
  fun <T> newConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
}

fun <T> Collection<T>?.isNullOrEmpty() = this == null || isEmpty()

fun <K, V> MutableMap<K, MutableList<V>>.putValue(key: K, value: V) {
  getOrPut(key) { ArrayList() }.add(value)
}

// Values are mutable ArrayLists.
class MultiMap<K, V> private constructor(private val map: MutableMap<K, MutableCollection<V>>) {
  val isEmpty get() = map.isEmpty()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries

  companion object {
    // Keys keep insertion order.
    fun <K, V> createLinked() = MultiMap<K, V>(LinkedHashMap())
  }
}

// A list that ignores an element it already has.
class OrderedSet<T> : ArrayList<T>() {
  override fun add(element: T) = !contains(element) && super.add(element)
}

class ObjectIntHashMap<K> {
  private val map = HashMap<K, Int>()

  fun put(key: K, value: Int) {
    map[key] = value
  }

  // -1 when absent
  operator fun get(key: K) = map[key] ?: -1
}
