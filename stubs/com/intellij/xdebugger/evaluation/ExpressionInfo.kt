// Stands in for the IDE's description of an expression found in a document (hover, evaluate).
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.util.TextRange

class ExpressionInfo @JvmOverloads constructor(val textRange: TextRange, val expressionText: String? = null, val displayText: String? = expressionText)
