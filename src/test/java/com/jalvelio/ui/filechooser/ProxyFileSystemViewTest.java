/*
 * Checks how ProxyFileSystemView talks to the browse service through a RestTemplate whose
 * getForObject is replaced. Every request URI is recorded, any path ending in /files fails with
 * 403 Forbidden, and every other request answers null. One test form-decodes the query of the
 * first recorded request to see that a path holding '+' arrives intact. The other asks for the
 * files of a folder whose listing is refused and expects an empty array.
 */
package com.jalvelio.ui.filechooser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.dto.browse.FileDesc;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class ProxyFileSystemViewTest {

    /** Records each request URI and answers as the service would for a missing or denied folder. */
    private static class RecordingRestTemplate extends RestTemplate {
        final List<URI> requests = new ArrayList<>();

        @Override
        public <T> T getForObject(URI url, Class<T> responseType) {
            requests.add(url);
            if (url.getPath().endsWith("/files")) {
                // This is the refusal the second test needs getFiles to turn into a zero-length
                // array rather than pass on.
                throw new HttpClientErrorException(HttpStatus.FORBIDDEN);
            }
            // The first test reads only the recorded URI, so the null body it gets back does not
            // matter to it.
            return null;
        }
    }

    private final RecordingRestTemplate restTemplate = new RecordingRestTemplate();

    /**
     * Built on the recording template, so every call the view makes lands in
     * restTemplate.requests.
     */
    private final ProxyFileSystemView view = new ProxyFileSystemView("http://127.0.0.1:8080/api/v1/browse/", restTemplate, null);

    @Test
    void aPathWithAPlusSignReachesTheServiceUnchanged() {
        view.createFileObject("C:\\Projects\\C++ notes");

        // The servlet container decodes the query as form data, where a bare '+' stands for a space.
        String query = restTemplate.requests.get(0).getRawQuery();
        // The 'id=' prefix is stripped and the rest form-decoded. A '+' sent unescaped would come
        // back as a space, giving "C:\Projects\C   notes", so the view has to send it as %2B.
        assertEquals("C:\\Projects\\C++ notes", URLDecoder.decode(query.substring("id=".length()), StandardCharsets.UTF_8));
    }

    @Test
    void aFolderTheServiceRefusesListsAsEmpty() {
        FileDesc folder = new FileDesc();
        folder.setId("C:\\Private");
        folder.setPath("C:\\Private");

        // The descriptor's id and path both name the folder. The refused listing must come back as
        // a File array of length zero, not as an exception.
        assertArrayEquals(new File[0], view.getFiles(new ProxyFile(folder), true));
    }
}
