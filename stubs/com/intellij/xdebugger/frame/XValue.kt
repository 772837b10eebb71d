// Stands in for the IDE's node of a value shown in the debugger, and the hook for marking object values.
package com.intellij.xdebugger.frame

abstract class XValue

abstract class XNamedValue(val name: String) : XValue()

abstract class XValueMarkerProvider<V : XValue, M>(val valueClass: Class<V>) {
  abstract fun canMark(value: V): Boolean

  abstract fun markValue(value: V): M

  abstract fun getMarker(value: V): M?

  abstract fun unmarkValue(value: V, marker: M)
}
