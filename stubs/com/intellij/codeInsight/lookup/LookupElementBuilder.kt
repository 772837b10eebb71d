// Stands in for the IDE's completion items.
package com.intellij.codeInsight.lookup

import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String
}

class LookupElementBuilder private constructor(override val lookupString: String, val icon: Icon?) : LookupElement() {
  fun withIcon(icon: Icon?) = LookupElementBuilder(lookupString, icon)

  companion object {
    fun create(lookupString: String) = LookupElementBuilder(lookupString, null)
  }
}
