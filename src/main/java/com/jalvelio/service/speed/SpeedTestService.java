/*
 * Measures upload throughput to a TLS endpoint by streaming random data for a set number of
 * seconds. Each public method builds an unconnected TLS socket, connects it, and hands it to
 * benchmarkSocket. speedTestSP first sends an HTTP PUT header block with Basic credentials;
 * speedTestUtil sends the raw stream only. Both return bytes per second, or log and return -1 on
 * any exception. The injected SecureRandom seeds the TLS context and fills the payload.
 */
package com.jalvelio.service.speed;

import com.jalvelio.shared.utils.KeyStoreUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.io.BaseEncoding;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpeedTestService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpeedTestService.class);

    private final SecureRandom secureRandom;

    @Autowired
    public SpeedTestService(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    public long speedTestSP(String hostname, int port, int duration, String admin, String password) {
        try {
            Socket socket = createSocket(secureRandom);
            connect(socket, hostname, port);

            Optional<String> request = Optional.of(buildRequest(admin, password));

            return benchmarkSocket(socket, secureRandom, duration, request);
        } catch (Exception e) {
            LOGGER.error("Could not speed test SP", e);
            return -1;
        }
    }

    public long speedTestUtil(String hostname, int port, int duration) {
        try {
            Socket socket = createSocket(secureRandom);
            connect(socket, hostname, port);

            return benchmarkSocket(socket, secureRandom, duration, Optional.empty());
        } catch (Exception e) {
            LOGGER.error("Could not speed test utility", e);
            return -1;
        }
    }

    /**
     * Client key managers come from the key store that KeyStoreUtils initialises. Setting the
     * endpoint identification algorithm to HTTPS makes the handshake check the server certificate
     * against the host name given to connect.
     */
    private Socket createSocket(SecureRandom secureRandom) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException {
        KeyStore keyStore = KeyStoreUtils.initKeyStore();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(KeyStoreUtils.getKeyManagers(keyStore), getTrustManagers(), secureRandom);

        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket();
        SSLParameters sslParameters = sslSocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParameters);
        return sslSocket;
    }

    private void connect(Socket socket, String hostname, int port) throws IOException {
        InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
        socket.setTcpNoDelay(true);
        socket.connect(socketAddress);
    }

    private String buildRequest(String admin, String password) {
        // Example: admin "a" and password "b" give "a:b", whose Base64 form "YTpi" follows
        // "Basic". The header block ends with an empty line and carries no Content-Length, and the
        // random blocks written next follow it as the body.
        String auth = admin + ':' + password;
        String auth64 = BaseEncoding.base64().encode(auth.getBytes(Charsets.UTF_8));
        return "PUT /sys/accounts/data/memspeedtest HTTP/1.1"
                + "\r\n"
                + "User-Agent: " + "ESE-client"
                + "\r\n"
                + "Authorization: Basic " + auth64
                + "\r\n"
                + "Accept: " + "application/octet-stream"
                + "\r\n"
                + "Content-Type: " + "application/octet-stream"
                + "\r\n"
                + "IdleTimeout: " + 60
                + "\r\n"
                + "\r\n";
    }

    private long benchmarkSocket(Socket socket, SecureRandom secureRandom, int durationInSeconds, Optional<String> request) throws IOException {

        // One 64 KiB block of random bytes is generated once and written repeatedly, so generating
        // randomness costs nothing inside the timed loop.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        secureRandom.nextBytes(buffer.array());

        long bytes = 0;

        // Start generating bytes
        Stopwatch writeWatch;
        writeWatch = Stopwatch.createUnstarted();

        try (BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream())) {
            if (request.isPresent()) {
                outputStream.write(request.get().getBytes(Charsets.UTF_8));
            }

            int length = buffer.capacity();

            // The request bytes stay in the stream's buffer until the first 64 KiB write. They,
            // and the TLS handshake that first write triggers, therefore fall inside the timed
            // window. The request bytes are not added to bytes.
            writeWatch.start();
            while (writeWatch.elapsed().getSeconds() < durationInSeconds) {
                outputStream.write(buffer.array(), 0, length);
                bytes += length;
            }
            writeWatch.stop();
        }

        Duration writeElapsed = writeWatch.elapsed();

        // Integer division over whole seconds: 20,000 blocks in 10.04 s gives 1,310,720,000 / 10 =
        // 131,072,000 bytes per second. With a duration of 0 the loop never runs and the divisor
        // is 0. The resulting ArithmeticException becomes -1 in the calling method.
        return bytes / writeElapsed.getSeconds();
    }

    // Validates server certificates against the platform's default trust store
    private TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        return trustManagerFactory.getTrustManagers();
    }
}
