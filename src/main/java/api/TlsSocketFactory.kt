/*
 * Builds the payment client's TLS sockets from an SSLContext whose trust comes from the shared
 * trustStore, then limits each socket to TLS 1.2 and 1.3. trustStore is read once, when an
 * instance is constructed, so changing it later affects only factories created afterwards. Every
 * createSocket overload hands its work to the inner factory and passes the result through tls.
 */
package api

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/** Makes the sockets the payment client connects with: TLS 1.2 or 1.3, trusting trustStore. */
class TlsSocketFactory : SSLSocketFactory() {

    /**
     * trustStore is shared by every instance and marked volatile, so a value set on one thread is
     * seen when a factory is built on another.
     */
    companion object {
        /** The certificates trusted for the payment server; null trusts the platform's authorities. */
        @Volatile
        var trustStore: KeyStore? = null
    }

    /**
     * TrustManagerFactory.init(null) falls back to the platform's default trust store. Null key
     * managers mean no client certificate is offered, and a null SecureRandom leaves the default
     * in place.
     */
    private val factory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(trustStore)
        init(null, trust.trustManagers, null)
    }.socketFactory

    /**
     * Filtering supportedProtocols rather than setting a fixed list means a platform without
     * TLSv1.3 enables only TLSv1.2. If neither version is supported, no protocol is left enabled.
     * Sockets that are not SSLSockets pass through unchanged.
     */
    private fun tls(socket: Socket): Socket {
        if (socket is SSLSocket) {
            socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        }
        return socket
    }

    /**
     * The cipher suites are the inner factory's, unaltered; only the protocols are restricted.
     */
    override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites

    override fun createSocket(): Socket = tls(factory.createSocket())

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        tls(factory.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = tls(factory.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        tls(factory.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = tls(factory.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        tls(factory.createSocket(address, port, localAddress, localPort))
}
