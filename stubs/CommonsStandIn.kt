// Stand-in for Commons' Special:EntityData pages, which can't be reached here. It serves the
// entity revisions of a store file, one a line: <mId> TAB <revId> TAB the entity's JSON as of
// that revision. Start: CommonsStandIn <store> <port>; point the programs at it with
// -Dcommons.url=http://localhost:<port>
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object CommonsStandIn {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(File(args[0]), args[1].toInt())
        println("serving ${args[0]} on port ${server.address.port}")
    }

    fun start(store: File, port: Int): HttpServer {
        val revisions = store.readLines().filter { it.isNotBlank() }
            .associate { line -> line.split("\t", limit = 3).let { (mId, revId, json) -> "$mId.json?revision=$revId" to "{\"entities\":{\"$mId\":$json}}" } }
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/wiki/Special:EntityData/") { exchange ->
            val body = revisions[exchange.requestURI.path.substringAfterLast('/') + "?" + exchange.requestURI.query]
            val bytes = (body ?: "no such revision").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }
}
