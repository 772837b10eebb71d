/*
 * Holds the JavaScript debugger's stepping settings in one shared instance. The wildcard stepping
 * filters are turned into regexps each time they are read.
 */
package com.intellij.javascript.debugger.settings

/**
 * The JavaScript debugger's stepping settings (one instance; tests may change it).
 */
class JavaScriptDebuggerSettings private constructor() {
  /**
   * Volatile so a value written on one thread is seen by readers on others without locking.
   */
  @Volatile var isDoNotStepIntoLibraryCode = false

  /** Script URL patterns with '*' and '?' wildcards; stepping does not stop in matching scripts. */
  @Volatile var steppingFilters: List<String> = emptyList()

  /**
   * Rebuilt on every read, so a new steppingFilters list takes effect on the next read.
   */
  val computedSteppingFilters: Collection<SteppingFilter>
    get() = steppingFilters.map(::SteppingFilter)

  class SteppingFilter(pattern: String) {
    private val regex = Regex(pattern.split('*').joinToString(".*") { part -> part.split('?').joinToString(".") { Regex.escape(it) } })

    fun accept(url: String) = regex.matches(url)
  }

  companion object {
    private val instance = JavaScriptDebuggerSettings()

    @JvmStatic
    fun getInstance() = instance
  }
}
