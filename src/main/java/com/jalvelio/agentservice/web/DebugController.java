/*
 * Exposes two diagnostic endpoints under /debug for checking transfers: one streams a requested
 * number of random bytes, the other reads an uploaded octet stream and reports its SHA-256. Both
 * sides hash exactly the bytes they move, so a client can compare its own digest with the server's
 * to confirm the transfer was intact. The download sends its digest in an HTTP trailer, and the
 * upload sends it in a header and in the body. Each request first checks the debug-endpoints
 * setting and answers 404 while it is off, and both directions are capped at 1 GiB.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.common.HexUtil;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DebugEndpointsEnabledSetting;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/debug")
public class DebugController {

    private static final Logger log = LoggerFactory.getLogger(DebugController.class);

    private static final String X_SHA256_HEADER = "X-SHA-256-Digest";
    /**
     * 1 GiB is 1073741824, which still fits in an int, so sizes and byte counts below can stay
     * int.
     */
    private static final int MAX_SIZE_BYTES = 1024 * 1024 * 1024;
    private static final int BUFFER_SIZE = 8192;

    private final DebugEndpointsEnabledSetting debugEndpointsEnabledSetting;
    private final SettingStore settingStore;

    @Autowired
    public DebugController(DebugEndpointsEnabledSetting debugEndpointsEnabledSetting, SettingStore settingStore) {
        this.debugEndpointsEnabledSetting = debugEndpointsEnabledSetting;
        this.settingStore = settingStore;
    }

    @GetMapping(value = "download")
    public Object download(
            @RequestParam(value = "size", defaultValue = "8192") int size,
            HttpServletResponse response) {
        // While disabled, the endpoint answers 404, the same as an unmapped path.
        if (!endpointsEnabled()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        // Negative sizes are rejected as well; size 0 passes, streams an empty body and reports
        // the digest of empty input.
        if (size < 0 || size > MAX_SIZE_BYTES) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType(MediaType.TEXT_PLAIN.toString());
            return "Size must be less than or equal to 1 GiB".getBytes(StandardCharsets.UTF_8);
        }

        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        // Holds "-" until every byte has been written, and the trailer supplier reads it when
        // trailers are emitted. The AtomicReference gives the lambda a mutable holder that the
        // streaming thread can write.
        AtomicReference<String> sha256Hex = new AtomicReference<>("-");
        // Announces the trailer before the body so the client knows to expect it after the data.
        response.setHeader("Trailer", X_SHA256_HEADER);
        response.setTrailerFields(() -> Map.of(X_SHA256_HEADER, sha256Hex.get()));

        try {
            // Spring writes this body later, after the method has returned, so the work inside
            // runs outside this try block.
            return (StreamingResponseBody) outputStream -> {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[BUFFER_SIZE];

                    int remaining = size;
                    while (remaining > 0) {
                        // The whole buffer is refilled on every pass, but only the first chunk
                        // bytes are used. For example, size 20000 gives chunks of 8192, 8192 and
                        // 3616.
                        ThreadLocalRandom.current().nextBytes(buffer);
                        int chunk = Math.min(buffer.length, remaining);
                        // Hashing exactly the slice that is written keeps the digest equal to what
                        // the client receives.
                        messageDigest.update(buffer, 0, chunk);
                        outputStream.write(buffer, 0, chunk);
                        remaining -= chunk;
                    }

                    String hash = HexUtil.bytesToHex(messageDigest.digest());
                    sha256Hex.set(hash);
                    log.info("Sent {} random bytes with SHA256 {}", size, hash);
                } catch (Exception generationFailure) {
                    // Wraps every failure, including the checked NoSuchAlgorithmException, as
                    // unchecked so it can leave the lambda.
                    throw new RuntimeException("Error generating random data", generationFailure);
                }
            };
        } catch (Exception e) {
            log.error("Error generating download", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType(MediaType.TEXT_PLAIN.toString());
            return "Error generating download".getBytes(StandardCharsets.UTF_8);
        }
    }

    @PostMapping(value = "upload", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<String> upload(HttpServletRequest request) {
        // Same setting check as download, expressed through ResponseEntity.
        if (!endpointsEnabled()) {
            return ResponseEntity.notFound().build();
        }

        // getContentLength returns -1 when the length is unknown, as with a chunked request, or
        // when it is too large for an int, so such uploads fail the check below.
        int contentLength = request.getContentLength();

        if (contentLength < 0 || contentLength > MAX_SIZE_BYTES) {
            return ResponseEntity
                    .badRequest()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body("Content-Length must be less than or equal to 1 GiB");
        }

        try {
            // The declared length is passed on as the exact number of bytes the stream must
            // supply.
            String sha256Hex = computeSha256OfStream(request.getInputStream(), contentLength);
            log.info("Received {} bytes with SHA256 {}", contentLength, sha256Hex);
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_PLAIN)
                    .header(X_SHA256_HEADER, sha256Hex)
                    .body("SHA256: " + sha256Hex);

        } catch (IllegalArgumentException invalidRequestException) {
            // Raised by computeSha256OfStream when the body size differs from Content-Length, and
            // reported as 400 with its message.
            return ResponseEntity.badRequest()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body("Invalid upload: " + invalidRequestException.getMessage());
        } catch (Exception e) {
            log.error("Error processing uploaded", e);
            return ResponseEntity.internalServerError()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body("Error processing upload");
        }
    }

    private boolean endpointsEnabled() {
        // The setting is read on every request, so a change to the stored value takes effect
        // without a restart.
        return debugEndpointsEnabledSetting.getValue(settingStore);
    }

    /**
     * Reads to the end of the stream, hashing each chunk, and enforces that the stream holds
     * exactly expectedSize bytes.
     */
    private String computeSha256OfStream(InputStream inputStream, int expectedSize) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[BUFFER_SIZE];
        int totalRead = 0;
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            totalRead += bytesRead;

            // Stops as soon as the running total passes the limit, without reading the rest. For
            // example, with 10000 expected, reads of 8192 and 8192 reach 16384 and throw. Each
            // read adds at most 8192 and the limit is at most 1 GiB, so totalRead cannot overflow.
            if (totalRead > expectedSize) {
                throw new IllegalArgumentException(String.format(
                        "Upload exceeds expected size of %d bytes",
                        expectedSize));
            }

            messageDigest.update(buffer, 0, bytesRead);
        }

        // Catches a body that ended early, for example 5000 bytes received when 10000 were
        // expected.
        if (totalRead != expectedSize) {
            throw new IllegalArgumentException(String.format(
                    "Expected %d bytes but received %d", expectedSize, totalRead));
        }

        return HexUtil.bytesToHex(messageDigest.digest());
    }
}
