// Stands in for the JavaScript runtime (a V8 engine) the debugger attaches to; its driver loads scripts, pauses and throws.
package org.jetbrains.debugger

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.ThreeState
import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/** An object value with a class name; a plain Map is an Object. */
class StandInObject(val className: String?, val properties: Map<String, Any?>)

/**
 * Values: null, String, Number, Boolean, Map<String, Any?> or StandInObject. Expressions: identifiers and dotted paths, looked up
 * in the paused frame's locals, then in [globals] (`this`, `global` and `window` name the global object).
 */
class StandInVm internal constructor(private val dispatch: ((DebugEventAdapter) -> Unit) -> Unit) : Vm, ScriptManager, SuspendContextManager {
  val globals: MutableMap<String, Any?> = Collections.synchronizedMap(LinkedHashMap())
  @Volatile var breakOnExceptionMode = ExceptionCatchMode.NONE
    private set
  @Volatile var lastStepAction: StepAction? = null
    private set
  val breakpoints = CopyOnWriteArraySet<Breakpoint>()
  private val scripts = CopyOnWriteArrayList<StandInScript>()
  private val objectIds = IdentityHashMap<Any, String>()

  @Volatile override var context: SuspendContext<*>? = null
    private set
  val isSuspended get() = context != null

  override val scriptManager get() = this
  override val suspendContextManager get() = this
  override val evaluateContext: EvaluateContext = Evaluator(emptyMap())

  override val breakpointManager = object : BreakpointManager {
    override val regExpBreakpointSupported = true

    // The condition argument is ignored, so pause reports this breakpoint as hit whatever the
    // condition says, where a V8 engine pauses only when the condition is true.
    override fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?): Breakpoint =
      VmBreakpoint(target, line, column).also { breakpoints.add(it) }

    override fun remove(breakpoint: Breakpoint) = resolvedPromise().also { breakpoints.remove(breakpoint) }

    override fun removeAll() = resolvedPromise().also { breakpoints.clear() }

    override fun getBreakpoints(): Collection<Breakpoint> = breakpoints
  }

  override fun setBreakOnException(mode: ExceptionCatchMode): Promise<*> {
    breakOnExceptionMode = mode
    return resolvedPromise()
  }

  fun loadScript(url: Url, text: String, type: Script.Type = Script.Type.NORMAL): Script {
    val script = StandInScript((scripts.size + 1).toString(), url, text, type)
    scripts.add(script)
    dispatch { it.scriptAdded(script, SOURCE_MAPPING_URL.findAll(text).lastOrNull()?.groupValues?.get(1)) }
    return script
  }

  fun pause(script: Script, line: Int, column: Int, locals: Map<String, Any?> = emptyMap(), functionName: String = ""): SuspendContext<*> {
    val hits = breakpoints.filter {
      it.enabled && it.line == line && (it.column == Breakpoint.EMPTY_VALUE || it.column == column) && matches(it.target, script)
    }
    return suspend(Context(Frame(script, line, column, functionName, locals), hits))
  }

  /** Returns whether the VM paused, as the break-on-exception mode says. */
  fun throwException(script: Script, line: Int, column: Int, value: Any?, uncaught: Boolean, locals: Map<String, Any?> = emptyMap()): Boolean {
    if (breakOnExceptionMode == ExceptionCatchMode.NONE || breakOnExceptionMode == ExceptionCatchMode.UNCAUGHT && !uncaught) return false
    val exceptionData = object : ExceptionData {
      override val exceptionValue = toValue(value)
      override val isUncaught = if (uncaught) ThreeState.YES else ThreeState.NO
    }
    suspend(Context(Frame(script, line, column, "", locals), emptyList(), SuspendState.EXCEPTION, exceptionData))
    return true
  }

  private fun suspend(context: SuspendContext<*>): SuspendContext<*> {
    this.context = context
    dispatch { it.suspended(context) }
    return context
  }

  /**
   * The step action is only recorded: the VM resumes and never pauses again by itself at the next
   * statement, unlike V8 stepping.
   */
  override fun continueVm(stepAction: StepAction): Promise<*> {
    lastStepAction = stepAction
    if (context != null) {
      context = null
      dispatch { it.resumed() }
    }
    return resolvedPromise()
  }

  /** Whether a breakpoint with this target is in the script, as the VM decides on a pause. */
  fun matches(target: BreakpointTarget, script: Script): Boolean {
    val url = script.url
    return when (target) {
      is BreakpointTarget.ScriptId -> target.script === script
      is BreakpointTarget.ScriptName -> target.name == url.toExternalForm() || target.name == url.toDecodedForm()
      is ScriptRegExpBreakpointTarget -> {
        // The pattern is compiled as a Java regex, not with JavaScript syntax, and a pattern that
        // fails to compile matches no script.
        val regExp = try { Regex(target.regExp) } catch (e: IllegalArgumentException) { return false }
        regExp.containsMatchIn(url.toExternalForm()) || url.isInLocalFileSystem && regExp.containsMatchIn(url.path)
      }
      else -> false
    }
  }

  override fun forEachScript(scriptProcessor: (Script) -> Boolean) {
    scripts.firstOrNull { !scriptProcessor(it) }
  }

  override fun findScriptById(id: String): Script? = scripts.firstOrNull { it.id == id }

  override fun findScriptByUrl(url: String): Script? = scripts.firstOrNull { it.url.toExternalForm() == url || it.url.toDecodedForm() == url }

  override fun findScriptByUrl(url: Url): Script? = scripts.firstOrNull { it.url == url }

  override fun getScript(frame: CallFrame) = (frame as? Frame)?.script

  override fun getSource(script: Script): Promise<String> = resolvedPromise((script as StandInScript).text)

  /**
   * Numbers are shown with Kotlin's toString, so a Double 1.0 reads "1.0" where JavaScript shows
   * 1.
   */
  private fun toValue(value: Any?): Value = when (value) {
    null -> Primitive(ValueType.NULL, "null")
    Undefined -> Primitive(ValueType.UNDEFINED, "undefined")
    is String -> Primitive(ValueType.STRING, value)
    is Number -> Primitive(ValueType.NUMBER, value.toString())
    is Boolean -> Primitive(ValueType.BOOLEAN, value.toString())
    is StandInObject -> ObjectImpl(idOf(value), value.className, value.properties)
    is Map<*, *> -> ObjectImpl(idOf(value), null, value.entries.associate { it.key.toString() to it.value })
    else -> throw IllegalArgumentException("cannot evaluate a ${value.javaClass.name}")
  }

  private fun idOf(value: Any) = synchronized(objectIds) { objectIds.getOrPut(value) { (objectIds.size + 1).toString() } }

  private fun variables(values: Map<String, Any?>): List<Variable> = values.map { VariableImpl(it.key, toValue(it.value)) }

  private object Undefined

  private class StandInScript(val id: String, override val url: Url, val text: String, override val type: Script.Type) : UserDataHolderBase(), Script {
    @Volatile override var sourceMap: SourceMap? = null
  }

  private class VmBreakpoint(override val target: BreakpointTarget, override val line: Int, override val column: Int) : Breakpoint {
    override val enabled = true

    override fun toString() = "$target:$line" + if (column == Breakpoint.EMPTY_VALUE) "" else ":$column"
  }

  private class Context(override val topFrame: Frame, override val breakpointsHit: List<Breakpoint>, override val state: SuspendState = SuspendState.NORMAL,
                        override val exceptionData: ExceptionData? = null) : SuspendContext<CallFrame> {
    override val script = topFrame.script
    override val hasUnresolvedBreakpointsHit = false
  }

  private inner class Frame(val script: Script, override val line: Int, override val column: Int, override val functionName: String,
                            private val locals: Map<String, Any?>) : CallFrame {
    override val evaluateContext: EvaluateContext = Evaluator(locals)
    override val variableScopes get() = listOf(Scope(Scope.Type.LOCAL, variables(locals)), Scope(Scope.Type.GLOBAL, variables(synchronized(globals) { globals.toMap() })))
  }

  private inner class Evaluator(private val locals: Map<String, Any?>) : EvaluateContext {
    override fun evaluate(expression: String): Promise<EvaluateResult> {
      val path = expression.trim().split('.')
      // Calls, operators and literals are rejected here, where V8 evaluates any JavaScript
      // expression.
      if (!path.all { IDENTIFIER.matches(it) }) return rejectedPromise("cannot evaluate $expression")
      var value: Any? = when (val name = path[0]) {
        in locals -> locals[name]
        in globals -> globals[name]
        "this", "global", "window" -> globals
        else -> return rejectedPromise("$name is not defined")
      }
      for (name in path.drop(1)) {
        val properties = (value as? StandInObject)?.properties ?: value as? Map<*, *> ?: return rejectedPromise("Cannot read property '$name' of $value")
        value = if (properties.containsKey(name)) properties[name] else Undefined
      }
      return try { resolvedPromise(EvaluateResult(toValue(value))) } catch (e: IllegalArgumentException) { rejectedPromise(e) }
    }

    /**
     * Object groups are not kept: the same context comes back and releaseObjects frees nothing,
     * while V8 releases the remote objects of the group.
     */
    override fun withValueManager(objectGroup: String) = this

    override fun releaseObjects() {
    }
  }

  private class Primitive(override val type: ValueType, override val valueString: String) : Value

  private inner class ObjectImpl(override val valueId: String, override val className: String?, private val members: Map<String, Any?>) : ObjectValue {
    override val type = ValueType.OBJECT
    override val valueString = className ?: "Object"
    override val properties: Promise<List<Variable>>
      get() = try { resolvedPromise(variables(members)) } catch (e: IllegalArgumentException) { rejectedPromise(e) }
  }

  private class VariableImpl(override val name: String, override val value: Value?) : Variable

  private companion object {
    val SOURCE_MAPPING_URL = Regex("//[#@]\\s*sourceMappingURL=(\\S*)")
    val IDENTIFIER = Regex("[A-Za-z_$][\\w$]*")
  }
}
