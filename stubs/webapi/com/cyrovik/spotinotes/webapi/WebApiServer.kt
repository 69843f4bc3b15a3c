// Replacement of the music service's Web API for this machine's loopback, for runs and tests: it serves,
// from the data file beside it, just the calls the app makes (the profile, several tracks by id, a
// playlist's tracks page by offset with its total, the user's playlists) and the cover images their
// urls name, drawn as solid squares of the colour the data gives.
package com.cyrovik.spotinotes.webapi

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class WebApiServer(dataFile: File = File("stubs/webapi/webapi-data.json")) {
    class User(val display_name: String, val image: String?)
    class TrackData(val name: String, val artist: String, val image: String?)
    class PlaylistData(val name: String, val owner: String, val image: String?, val tracks: List<String>)
    class Data(val user: User, val images: Map<String, String>, val tracks: Map<String, TrackData>, val playlists: Map<String, PlaylistData>)

    private val data = dataFile.reader().use { Gson().fromJson(it, Data::class.java) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val root = "http://${server.address.hostString}:${server.address.port}/"

    /** The base address to give the app as its Web API. */
    val url = root + "v1/"
    /** The token the sign-in answers with; a call without it is refused. */
    var token = "token-" + System.nanoTime()
    /** The profile's plan; only a test's own call makes it "premium". */
    var plan = "free"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (path.startsWith("/images/")) {
            val colour = data.images[path.removePrefix("/images/").removeSuffix(".png")] ?: return send(exchange, 404, "")
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color.decode(colour); fillRect(0, 0, 64, 64) }
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
            return
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return send(exchange, 401, error(401, "Invalid access token"))
        val playlistTracks = Regex("/v1/playlists/([^/]+)/tracks").matchEntire(path)
        val reply: Any? = when {
            path == "/v1/me" -> mapOf("display_name" to data.user.display_name, "product" to plan, "images" to images(data.user.image))
            path == "/v1/tracks" -> mapOf("tracks" to (query["ids"] ?: "").split(",").map { track(it) })
            path == "/v1/me/playlists" -> mapOf("items" to data.playlists.map { (id, p) ->
                mapOf("name" to p.name, "uri" to "spotify:playlist:$id", "owner" to mapOf("display_name" to p.owner), "images" to images(p.image))
            })
            playlistTracks != null -> data.playlists[playlistTracks.groupValues[1]]?.let { p ->
                val offset = query["offset"]?.toInt() ?: 0
                val limit = query["limit"]?.toInt() ?: 100
                mapOf("total" to p.tracks.size, "items" to p.tracks.drop(offset).take(limit).map { mapOf("track" to track(it)) })
            }
            else -> null
        }
        if (reply == null) send(exchange, 404, error(404, "Not found")) else send(exchange, 200, Gson().toJson(reply))
    }

    private fun images(name: String?) = if (name == null) emptyList() else listOf(mapOf("url" to "${root}images/$name.png"))

    private fun track(id: String) = data.tracks[id]?.let {
        mapOf("name" to it.name, "uri" to "spotify:track:$id", "artists" to listOf(mapOf("name" to it.artist)), "album" to mapOf("images" to images(it.image)))
    }

    private fun error(status: Int, message: String) = Gson().toJson(mapOf("error" to mapOf("status" to status, "message" to message)))

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
