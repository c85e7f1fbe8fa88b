// Stand-in for the billing service the payment client talks to (in real use a server outside this
// machine). An HTTPS server on this machine's loopback address, with a key and certificate made once
// per run by the JDK's keytool. Point the client at it before any call:
//   ApiEndpoints.serverUrl = server.url; TlsSocketFactory.trustStore = server.trustStore
// It checks each request's signature with the shared secret key, keeps each user's cards in memory,
// serves the payment page and its success and failure addresses, and answers in the XML the client
// parses. It declines every card payment (on the page and with a saved card) unless pays is set.
package paymentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PaymentServer(private val secretKey: String) : AutoCloseable {
    /** Whether card payments go through; when false they are declined. */
    @Volatile
    var pays = false

    /** The payments charged so far: the parameters of the request that made each. */
    val charges = CopyOnWriteArrayList<Map<String, String>>()

    private val cards = HashMap<String, LinkedHashMap<String, String>>()
    private val payments = HashMap<String, Map<String, String>>()
    private var lastId = 100
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The server's address: scheme, loopback host and port. */
    val url = "https://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    /** Trusts the server's certificate only. */
    val trustStore: KeyStore = KeyStore.getInstance("PKCS12").apply {
        load(null)
        setCertificateEntry("server", keys.getCertificate("server"))
    }

    init {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Saves a card for the user, as a finished card page would; answers the card's id. */
    @Synchronized
    fun addCard(userId: String, title: String): String {
        val id = (++lastId).toString()
        cards.getOrPut(userId) { LinkedHashMap() }[id] = title
        return id
    }

    /** Plays the card holder on the page at pageUrl; answers the address the page then goes to. */
    fun enterCard(pageUrl: String) = finishPage(pageUrl.substringAfter("payment_id="))

    @Synchronized
    private fun finishPage(paymentId: String?): String {
        val payment = payments[paymentId] ?: return failure(404, "No such payment")
        if (!pays) return failure(402, "Card declined")
        if (payment["path"] == "card/add") addCard(payment["user_id"]!!, "4400-44XX-XXXX-%04d".format(lastId + 1)) else charges += payment
        return "$url/payment/success?payment_id=$paymentId&status=success"
    }

    private fun failure(code: Int, message: String) =
        "$url/payment/failure?error_code=$code&error_message=" + URLEncoder.encode(message, "UTF-8").replace("+", "%20")

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        when {
            path == "payment/page" && exchange.requestMethod == "GET" ->
                send(exchange, 200, "text/html", "<form method=\"post\"><input name=\"card\"><button>Pay</button></form>")
            path == "payment/page" -> {
                exchange.responseHeaders.add("Location", finishPage(form(exchange.requestURI.rawQuery)["payment_id"]))
                send(exchange, 303, "text/html", "")
            }
            path == "payment/success" || path == "payment/failure" -> send(exchange, 200, "text/html", path.substringAfter('/'))
            else -> send(exchange, 200, "text/xml", call(path, form(exchange.requestBody.readBytes().decodeToString())))
        }
    }

    @Synchronized
    private fun call(path: String, params: MutableMap<String, String>): String {
        val signature = params.remove("signature")
        if (signature != md5((listOf(path.substringAfterLast('/')) + params.toSortedMap().values + secretKey).joinToString(";"))) {
            return error(403, "Bad signature")
        }
        val mine = cards.getOrPut(params["user_id"].orEmpty()) { LinkedHashMap() }
        return when (path) {
            "card/list" -> xml("status" to "ok") { mine.entries.joinToString("") { (id, title) -> "<card><status>saved</status><card_id>$id</card_id><title>$title</title></card>" } }
            "card/remove" -> if (mine.remove(params["card_id"]) != null) xml("status" to "ok") else error(404, "No such card")
            "card/add", "payment/new" -> {
                val id = newPayment(path, params)
                xml("status" to "new", "payment_id" to id, "redirect_url" to "$url/payment/page?payment_id=$id")
            }
            "card/init" -> if (params["card_id"] in mine) xml("status" to "new", "payment_id" to newPayment(path, params)) else error(404, "No such card")
            "card/confirm" -> {
                val payment = payments[params["payment_id"]]
                when {
                    payment == null -> error(404, "No such payment")
                    !pays -> error(402, "Card declined")
                    else -> xml("status" to "success", "payment_id" to params["payment_id"]!!).also { charges += payment }
                }
            }
            else -> error(404, "No such call")
        }
    }

    private fun newPayment(path: String, params: Map<String, String>): String {
        val id = (++lastId).toString()
        payments[id] = params + ("path" to path)
        return id
    }

    private fun error(code: Int, message: String) = xml("status" to "error", "error_code" to "$code", "error_message" to message)

    private fun xml(vararg fields: Pair<String, String>, more: () -> String = { "" }) =
        "<response>" + fields.joinToString("") { (key, value) -> "<$key>$value</$key>" } + more() + "</response>"

    private fun send(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun form(text: String?): MutableMap<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associateTo(HashMap()) { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun md5(text: String) = BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())).toString(16).padStart(32, '0')

    private companion object {
        val PASSWORD = "payment-server".toCharArray()

        /** A key and self-signed certificate for the loopback address, made once with the JDK's keytool. */
        val keys: KeyStore by lazy {
            val file = File.createTempFile("payment-server", ".p12").apply { delete(); deleteOnExit() }
            val host = InetAddress.getLoopbackAddress().hostAddress
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
                "-storetype", "PKCS12", "-storepass", String(PASSWORD), "-alias", "server", "-keyalg", "EC",
                "-dname", "CN=$host", "-ext", "san=ip:$host", "-validity", "2"
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            check(keytool.waitFor() == 0) { "keytool could not make the server's key" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
        }
    }
}
