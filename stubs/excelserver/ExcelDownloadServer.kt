// Stand-in for the server's Excel download endpoint, which cannot be had here. It serves one path on
// 127.0.0.1: a POST of `xmlValue=<xml>` is answered with the posted XML as the file, named by the
// XML's <data hashkey="fileName" value="…"/>. Any other path answers 404.
package excelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

class ExcelDownloadServer(private val path: String = "/excel/download.do") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != path) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val xml = exchange.requestBody.readBytes().decodeToString().removePrefix("xmlValue=")
        val fileName = runCatching { fileName(xml) }.getOrNull()
        if (fileName == null) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val body = xml.toByteArray()
        exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"${URLEncoder.encode(fileName, "UTF-8")}\"")
        exchange.responseHeaders.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun fileName(xml: String): String? {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
        val nodes = document.getElementsByTagName("data")
        return (0 until nodes.length).map { nodes.item(it) as Element }
            .firstOrNull { it.getAttribute("hashkey") == "fileName" }?.getAttribute("value")
    }

    override fun close() = server.stop(0)
}
