/*
 * Collects the names of the VM's global variables for code completion. It evaluates "this" in the
 * global context and reads the properties of the resulting object. Each property name is mapped to
 * a PSI type name and gets one lookup element, with an icon when the value is known. The load
 * fails its promise when there is no VM or the VM has no global evaluation, and it releases the
 * evaluation's objects when it finishes.
 */
package com.jetbrains.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.application.ReadAction
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.values.ObjectValue

internal class GlobalVariablesHolder(viewSupport: DebuggerViewSupport) : VariablesHolder(viewSupport) {
  override val variablesLoader: AsyncValueLoader<Boolean> = object : AsyncValueLoader<Boolean>() {
    override fun isCancelOnReject(): Boolean = true

    override fun load(promise: AsyncPromise<Boolean>): Promise<Boolean> {
      val vm = viewSupport.vm
      if (vm == null) {
        promise.setError("vm disconnected")
        return promise
      }

      val globalEvaluateContext = vm.evaluateContext
      if (globalEvaluateContext == null) {
        promise.setError("vm global evaluate unsupported")
        return promise
      }

      // Objects from this load are tied to a value manager named after the console action handler
      // class, and releaseObjects at the end frees them.
      val evaluateContext = globalEvaluateContext.withValueManager(JavaScriptDebuggerConsoleExecuteActionHandler::class.java.simpleName)

      val thisObject = evaluateContext.evaluate("this").thenAsync {
        val objectValue = it.value
        when {
          objectValue is ObjectValue -> objectValue.properties.then {
            // The VM is checked again because it can disconnect while the properties load. An
            // empty property list skips the read action.
            if (viewSupport.vm != null && it.isNotEmpty()) {
              val token = ReadAction.start()
              try {
                for (variable in it) {
                  val name = variable.name
                  val type = backendTypeNameToPsiTypeName(variable.value)
                  // put returns null only for a name not seen before. A repeated name therefore
                  // updates its type but never adds a second lookup element.
                  if (nameToPsiTypeName.put(name, type) == null) {
                    var lookupItem = LookupElementBuilder.create(name)
                    variable.value?.let { lookupItem = lookupItem.withIcon(VariableView.getIcon(it)) }
                    lookupElements.add(lookupItem)
                  }
                }
              }
              finally {
                token.finish()
              }

            }
            true
          }

          else -> resolvedPromise(true)
        }
      }

      // processed runs after success and after rejection, so the objects are released even when
      // evaluating "this" fails.
      return thisObject.processed { evaluateContext.releaseObjects() }
    }
  }

}
