/*
 * Gives integer markers to debugger values whose objects carry a ref id. Each marker is kept
 * against the ref id in the current JavaScriptSuspendContext. The marked object is also stored in
 * the page or process, in an object property named after the marker, by evaluating a script.
 * computeRefIds later reads that object's properties back to rebuild the marker-to-ref-id table.
 * Subclasses define how a ref id is taken from a value.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ArrayUtilRt
import com.intellij.xdebugger.frame.XValueMarkerProvider
import gnu.trove.TIntHashSet
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value

/**
 * Marker ids are handed out here. The runtime side keeps an object from marker to marked object
 * under markedObjectExpression.
 */
abstract class V8ValueMarkerProvider(private val debugProcess: JavaScriptDebugProcess<*>) : XValueMarkerProvider<VariableView, Int>(VariableView::class.java) {
  /**
   * Live marker ids are guarded by locking on this set. nextMarker only grows under that lock, so
   * ids are not reused by this instance.
   */
  private val markers = TIntHashSet()
  private var nextMarker = 0

  /**
   * Uses "global" when files are only in the local file system, and "window" otherwise.
   */
  private val markedObjectExpression = ((if (debugProcess.isFilesOnlyInLocalFileSystem) "global" else "window") + '.' + MARKED_OBJECTS_PROPERTY)

  /**
   * Both checks match the non-null assertions in markValue.
   */
  override fun canMark(value: VariableView) = getRefId(value.value) != null && value.evaluationExpression != null

  override fun markValue(value: VariableView): Int {
    val marker: Int
    synchronized (markers) {
      marker = nextMarker++
      markers.add(marker)
    }
    (debugProcess.session.suspendContext as JavaScriptSuspendContext).markersRefIds!!.addMarker(marker, getRefId(value.value)!!)

    storeMarkedValue(value.evaluateContext, marker, value.evaluationExpression!!)
    return marker
  }

  override fun getMarker(value: VariableView): Int? {
    val refId = getRefId(value.value) ?: return null
    return (debugProcess.session.suspendContext as JavaScriptSuspendContext).markersRefIds!!.getMarker(refId)
  }

  override fun unmarkValue(value: VariableView, marker: Int) {
    (debugProcess.session.suspendContext as JavaScriptSuspendContext).markersRefIds?.removeMarker(marker)
    synchronized (markers) {
      markers.remove(marker)
    }
    // Writing "null" into the slot drops the runtime reference to the object.
    storeMarkedValue(value.evaluateContext, marker, "null")
  }

  abstract fun getRefId(value: Value?): String?

  internal fun computeRefIds(): ValueMarkersRefIds {
    val result = ValueMarkersRefIds()
    val markers = synchronized (markers) {
      if (markers.isEmpty) ArrayUtilRt.EMPTY_INT_ARRAY else markers.toArray()
    }
    if (markers.isNotEmpty()) {
      debugProcess.vm!!.evaluateContext!!.evaluate(markedObjectExpression).done { param ->
        val value = param.value
        if (value is ObjectValue) {
          value.properties.done { properties ->
            markers.sort()
            for (property in properties) {
              // Names that are not numbers parse to -1 and are skipped. With markers {3,1} and
              // properties "1", "x" and "5", only 1 is added.
              val id = StringUtil.parseInt(property.name, -1)
              if (id != -1 && markers.binarySearch(id) >= 0) {
                result.addMarker(id, getRefId(property.value)!!)
              }
            }
          }
        }
      }
    }
    return result
  }

  private fun storeMarkedValue(evaluateContext: EvaluateContext, marker: Int, value: String) {
    // Creates the holder object when it is absent, unless WeakMap is undefined, in which case
    // nothing is stored. The value text is inserted verbatim as a script expression.
    val expression = """
    (function() {
      var m = $markedObjectExpression;
      if (m == null) {
        if (typeof WeakMap == "undefined") {
          return;
        }
        m = {};
        $markedObjectExpression = m;
      }
      m[$marker] = $value;
    })()
      """.trimIndent()
    // Failures are only logged as warnings, and the marker stays recorded.
    evaluateContext.evaluate(expression).rejected { Logger.getInstance(V8ValueMarkerProvider::class.java).warn(it) }
  }
}
