// Stand-in for the attribution server: serves on localhost the attribution it was given, as JSON; 404 when none.
package co.ab180.airbridge.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class AttributionServer(var attribution: Map<String, String>? = null) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = attribution?.let { JSONObject(it).toString().toByteArray() }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        start()
    }

    val url = "http://localhost:${server.address.port}/attribution"

    override fun close() = server.stop(0)
}
