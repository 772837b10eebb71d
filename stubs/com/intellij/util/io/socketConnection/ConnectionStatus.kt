// Stands in for the platform's connection states.
package com.intellij.util.io.socketConnection

enum class ConnectionStatus { NOT_CONNECTED, WAITING_FOR_CONNECTION, CONNECTED, DISCONNECTED, CONNECTION_FAILED }
