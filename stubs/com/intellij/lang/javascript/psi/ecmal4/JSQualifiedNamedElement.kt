// Stands in for the JavaScript language support's named declaration (here: a `function name(...) {...}`).
package com.intellij.lang.javascript.psi.ecmal4

import com.intellij.psi.PsiNamedElement

interface JSQualifiedNamedElement : PsiNamedElement {
  val qualifiedName: String?
}
