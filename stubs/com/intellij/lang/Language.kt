// Stands in for the platform's language descriptor and syntax-tree node.
package com.intellij.lang

open class Language(val id: String) {
  override fun toString() = id
}

interface ASTNode {
  val startOffset: Int
}
