// Stand-in for the catalog and download hosts, used by the tests and the start only: it serves the
// files of one folder over HTTPS on localhost, for GET and HEAD, with a self-signed certificate
// made at start, and points the JVM's trust settings (javax.net.ssl.trustStore) at it.
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.source

/**
 * Answers each request through a dispatcher that logs it in requests under a lock, since the
 * server calls it from its own threads, and waits delayMillis, read afresh for each answer, before
 * sending headers. Start sets up trust first, then HTTPS, then binds to a free localhost port. A
 * path that names no regular file under root gets 404, and a method other than GET or HEAD gets
 * 405.
 */
class HttpsStandIn(val root: File = Files.createTempDirectory("stand-in").toFile()) : Closeable {
    private val server = MockWebServer()

    /** Every path asked for, in order, with its method: "GET /data.json". */
    val requests = mutableListOf<String>()

    /** How long each answer waits before its headers go out. */
    var delayMillis = 0L

    fun start(): HttpsStandIn {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        trust(certificate)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                answer(request).setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS)

            private fun answer(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                synchronized(requests) { requests += "${request.method} $path" }
                val file = File(root, path.removePrefix("/"))
                if (!file.isFile) return MockResponse().setResponseCode(404)
                return when (request.method) {
                    // No body follows a HEAD answer, so its Content-Length is set by hand.
                    "HEAD" -> MockResponse().setHeader("Content-Length", file.length())
                    "GET" -> MockResponse().setBody(Buffer().apply { file.source().use { writeAll(it) } })
                    else -> MockResponse().setResponseCode(405)
                }
            }
        }
        server.start(InetAddress.getByName("localhost"), 0)
        return this
    }

    /** The https address of a path on this stand-in, such as "/data.json". */
    fun url(path: String): String = server.url(path).toString()

    /** Writes a file under the served folder and returns it. */
    fun put(path: String, bytes: ByteArray): File =
        File(root, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    /**
     * Serves the sample catalog: its data.json with this stand-in's address, the sample APK that
     * the build links, and an XAPK made from it with the splits of a real one.
     */
    fun serveSample(): HttpsStandIn {
        val catalog = resource("data.json").decodeToString().replace("{{base}}", url("/").removeSuffix("/"))
        put("data.json", catalog.toByteArray())
        put("files/sample-player.apk", sampleApk())
        put("files/sample-split-game.xapk", xapk(SAMPLE_XAPK_ENTRIES))
        return this
    }

    override fun close() = server.shutdown()

    companion object {
        val SAMPLE_XAPK_ENTRIES = listOf(
            "base.apk", "config.arm64_v8a.apk", "config.x86_64.apk", "config.xxhdpi.apk", "config.fr.apk", "manifest.json"
        )

        /** The APK that the build links from stubs/sample/AndroidManifest.xml. */
        fun sampleApk(): ByteArray = resource("sample.apk")

        /** A zip of the named entries: each .apk one holds the sample APK. */
        fun xapk(entries: List<String>): ByteArray {
            val out = ByteArrayOutputStream()
            val apk = sampleApk()
            ZipOutputStream(out).use { zip ->
                for (name in entries) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(if (name.endsWith(".apk")) apk else """{"package_name":"org.example.sample"}""".toByteArray())
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        private fun resource(name: String): ByteArray =
            HttpsStandIn::class.java.getResourceAsStream("/stand-in/$name")!!.use { it.readBytes() }

        private fun trust(certificate: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", certificate.certificate)
            }
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        }
    }
}
