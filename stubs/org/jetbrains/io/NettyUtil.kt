// Stands in for the platform's Netty request helpers.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.ssl.SslHandler
import org.jetbrains.builtInWebServer.BuiltInWebServer

fun getHost(request: HttpRequest): String = request.headers().get(HttpHeaderNames.HOST) ?: BuiltInWebServer.DEFAULT_AUTHORITY

fun getUriScheme(channel: Channel) = if (channel.pipeline().get(SslHandler::class.java) == null) "http" else "https"
