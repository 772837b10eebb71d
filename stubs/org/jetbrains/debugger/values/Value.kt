// Stands in for the script-debugger library's VM values.
package org.jetbrains.debugger.values

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Variable

enum class ValueType { OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NULL, UNDEFINED }

interface Value {
  val type: ValueType
  val valueString: String?
}

interface ObjectValue : Value {
  val className: String?
  /** The VM's stable id of the object. */
  val valueId: String?
  val properties: Promise<List<Variable>>
}
