/*
 * Holds a two-way marker and ref id map. Every access locks on it.
 */
package com.jetbrains.javascript.debugger

import com.google.common.collect.HashBiMap

class ValueMarkersRefIds {
  private val refIds = HashBiMap.create<Int, String>()

  fun addMarker(marker: Int, refId: String) {
    synchronized (refIds) {
      // HashBiMap rejects a ref id that is already held by another marker.
      refIds.put(marker, refId)
    }
  }

  fun getMarker(refId: String): Int? {
    synchronized (refIds) {
      return refIds.inverse().get(refId)
    }
  }

  fun removeMarker(marker: Int) {
    synchronized (refIds) {
      refIds.remove(marker)
    }
  }
}
