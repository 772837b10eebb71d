// Stands in for the script-debugger library's variables: contexts, scopes, view support and the variable node.
package org.jetbrains.debugger

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XNamedValue
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import javax.swing.Icon
import javax.swing.ImageIcon

interface Variable {
  val name: String
  val value: Value?
}

class Scope(val type: Type, val variables: List<Variable>) {
  enum class Type { GLOBAL, LOCAL }
}

/** Maps names of the source to names of the generated code. */
interface MemberFilter {
  fun sourceNameToRaw(name: String): String? = null
}

interface VariableContext {
  val viewSupport: DebuggerViewSupport
  val evaluateContext: EvaluateContext

  fun watchableAsEvaluationExpression(): Boolean
}

abstract class VariableContextBase : VariableContext

/** What the library asks of the debugger using it: source positions, frame evaluators, name mapping. */
interface DebuggerViewSupport {
  val vm: Vm?

  fun getSourceInfo(functionName: String?, script: Script, line: Int, column: Int): SourceInfo? = null

  fun getSourceInfo(functionName: String?, scriptUrl: String, line: Int, column: Int): SourceInfo? = null

  fun createFrameEvaluator(frame: CallFrameView): XDebuggerEvaluator = PromiseDebuggerEvaluator(frame)

  fun isInLibraryContent(sourceInfo: SourceInfo, script: Script?) = false

  fun getMemberFilter(context: VariableContext): Promise<MemberFilter> = resolvedPromise(object : MemberFilter {})
}

class VariableView(name: String, val value: Value?, private val context: VariableContext) : XNamedValue(name) {
  val evaluationExpression: String?
    get() = if (context.watchableAsEvaluationExpression()) name else null

  val evaluateContext: EvaluateContext
    get() = context.evaluateContext

  companion object {
    private val ICON = ImageIcon()

    /**
     * Every value gets the same empty icon in this stub, where the library picks an icon by the
     * value's type.
     */
    @JvmStatic
    fun getIcon(value: Value): Icon = ICON
  }
}

fun getObjectValueDescription(value: ObjectValue) = value.valueString ?: value.className ?: "Object"
