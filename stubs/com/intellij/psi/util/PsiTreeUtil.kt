// Stands in for the platform's PSI tree walking helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? {
    var e = if (strict) element?.parent else element
    // Climbs past a PsiFile to its parent, whereas the platform stops at the file and returns
    // null.
    while (e != null && !aClass.isInstance(e)) e = e.parent
    return aClass.cast(e)
  }

  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): List<T> =
    element?.children.orEmpty().flatMap { (if (aClass.isInstance(it)) listOf(aClass.cast(it)) else emptyList()) + findChildrenOfType(it, aClass) }
}
