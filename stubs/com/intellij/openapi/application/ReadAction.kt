// Stands in for the IDE's read lock: the host is single-threaded in spirit, so the token does nothing.
package com.intellij.openapi.application

open class AccessToken {
  open fun finish() {}
}

object ReadAction {
  fun start() = AccessToken()
}
