// Stand-in for the service backend (it can't be had here): an HTTP server on 127.0.0.1, started in-process,
// answering get-servers, get-ip and activate from backend.tsv. While it runs, Fuel's requests to the
// backend's address go to it. Its activate is the licence server's: it always refuses.
package backend

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.RequestTransformer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.blinkt.openvpn.core.VpnStatus
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

object BackendStandIn {
    private const val BASE = "https://service-backend.example/api/"
    private val rows = File("stubs/backend/backend.tsv").readLines().filter { !it.startsWith("#") }.map { it.split("\t") }
    private var server: HttpServer? = null
    private val toStandIn: (RequestTransformer) -> RequestTransformer = { next ->
        { request ->
            request.url = URL(request.url.toString().replace(BASE, "http://127.0.0.1:${server!!.address.port}/api/"))
            next(request)
        }
    }

    fun start() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/api/get-servers") { exchange ->
            answer(exchange, JSONArray(rows.filter { it.size > 3 }.map {
                JSONObject(mapOf("name" to it[3], "address" to it[0], "flag" to it[1].lowercase(), "iso" to it[1]))
            }))
        }
        // Requests leave through the tunnel while it is up, so they come from the connected server.
        http.createContext("/api/get-ip") { exchange ->
            val from = if (VpnStatus.level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) VpnStatus.message
                       else exchange.remoteAddress.address.hostAddress
            val row = rows.first { it[0] == from }
            answer(exchange, JSONObject(mapOf("ip" to row[0], "flag" to row[1].lowercase(), "iso_code" to row[1], "country" to row[2])))
        }
        http.createContext("/api/activate") { exchange ->
            val code = exchange.requestBody.reader().readText().substringAfter("code=")
            answer(exchange, JSONObject(mapOf("success" to false, "message" to "The activation code \"$code\" is not valid")))
        }
        http.start()
        server = http
        FuelManager.instance.addRequestInterceptor(toStandIn)
    }

    fun stop() {
        FuelManager.instance.removeRequestInterceptor(toStandIn)
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange, json: Any) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
