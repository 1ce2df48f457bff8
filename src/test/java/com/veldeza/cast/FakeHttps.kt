package com.veldeza.cast

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * The sites (version.json) and update downloads the app fetches over https:// are not reachable
 * here: tests answer them from [responses], by URL; any other https:// URL fails to connect.
 */
object FakeHttps {
    /** URL to (status, body). */
    val responses = ConcurrentHashMap<String, Pair<Int, ByteArray>>()

    init {
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler else null }
    }

    fun serve(url: String, body: String, status: Int = 200) {
        responses[url] = status to body.toByteArray()
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = object : HttpURLConnection(url) {
            private fun response() = responses[url.toString()] ?: throw IOException("cannot reach $url")

            override fun connect() = Unit

            override fun disconnect() = Unit

            override fun usingProxy() = false

            override fun getResponseCode() = response().first

            override fun getInputStream(): InputStream = ByteArrayInputStream(response().second)
        }
    }
}
