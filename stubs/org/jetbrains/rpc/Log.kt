// Stands in for the platform's RPC module logger.
package org.jetbrains.rpc

import com.intellij.openapi.diagnostic.Logger

val LOG: Logger = Logger.getInstance("#org.jetbrains.rpc")
