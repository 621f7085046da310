/*
 * Wraps another SSLSocketFactory so that every socket it hands out is created by the wrapped
 * factory and then passed through enableTLSOnly before being returned. Cipher suite queries go
 * straight to the wrapped factory. Sockets that are not SSLSocket instances come back unchanged.
 */
package gr.elnovan.android.ssl

import java.io.IOException
import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TLSOnlySocketFactory(private val mSocketFactory: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> {
        return mSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return mSocketFactory.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        val socket = mSocketFactory.createSocket(s, host, port, autoClose)
        return enableTLSOnly(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket? {
        val socket = mSocketFactory.createSocket(host, port)
        return enableTLSOnly(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        val socket = mSocketFactory.createSocket(host, port, localHost, localPort)
        return enableTLSOnly(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket? {
        val socket = mSocketFactory.createSocket(host, port)
        return enableTLSOnly(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        val socket = mSocketFactory.createSocket(address, port, localAddress, localPort)
        return enableTLSOnly(socket)
    }

    // Restricts SSL sockets to the TLS protocol family
    private fun enableTLSOnly(socket: Socket): Socket {
        if (socket is SSLSocket) {
            val supported = socket.supportedProtocols
            // Candidates are filtered against the socket's own supported list, because enabling a
            // protocol name the implementation lacks is rejected with an IllegalArgumentException.
            // For example, with supported protocols TLSv1, TLSv1.1 and TLSv1.2, only TLSv1.2 ends
            // up enabled.
            socket.enabledProtocols = arrayOf("TLSv1.3", "TLSv1.2")
                .filter { it in supported }
                .toTypedArray()
        }
        return socket
    }
}
