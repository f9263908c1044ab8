/*
 * Fetches the InstantData agent executable through a freshly created AgentsManager and saves it in
 * the instantdata folder under the shared program-data directory, using the file name the stream
 * source supplies. The byte count written is checked against the source's declared size, if it has
 * one. Only after the output is closed is the file's publisher signature verified; on success the
 * path is returned. The order matters, because the trust check reads the finished file.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.cloud.AgentsManager;
import com.jalvelio.cloud.AgentsManagerFactory;
import com.jalvelio.cloud.DownloadStreamSource;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;
import com.talrotro.security.FileTrustVerifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstantDataDownloadService {

  private final StringResource strRes;
  private final FileTrustVerifier fileTrustVerifier;
  private final AgentsManagerFactory agentsManagerFactory;
  private final SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation;

  @Autowired
  public InstantDataDownloadService(StringResource strRes,
      FileTrustVerifier fileTrustVerifier,
      AgentsManagerFactory agentsManagerFactory,
      SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation) {
    this.strRes = strRes;
    this.fileTrustVerifier = fileTrustVerifier;
    this.agentsManagerFactory = agentsManagerFactory;
    this.sharedProgramDataDirectoryLocation = sharedProgramDataDirectoryLocation;
  }

  /**
   * Each call creates a new AgentsManager and downloads again. If the signature check fails,
   * VerifyException is thrown and the downloaded file stays in the folder.
   */
  public Path download() throws IOException, StoragePlatformException, VerifyException {

    AgentsManager agentsManager = agentsManagerFactory.create();

    DownloadStreamSource streamSource = agentsManager.downloadInstantDataAgent();
    Path dir = sharedProgramDataDirectoryLocation.getSharedProgramDataDir().toPath()
        .resolve(InstantDataService.DATA_FOLDER_NAME);
    // createDirectory makes only the last path level, so the shared program-data directory must
    // already exist or this throws.
    if (!dir.toFile().exists()) {
      Files.createDirectory(dir);
    }

    String fileName = streamSource.getFileName();
    Path instantDataExe = dir.resolve(fileName);

    // The stream is opened with append false, so an existing file with the same name is
    // overwritten from the start rather than extended.
    downloadFile(streamSource, instantDataExe);

    // This runs after downloadFile's try-with-resources has closed both channels, so the verifier
    // sees the complete file.
    if (!fileTrustVerifier.isTrusted(instantDataExe.toString(), "Example Publisher Inc")) {
      throw new VerifyException();
    }

    return instantDataExe;
  }

  private void downloadFile(DownloadStreamSource streamSource, Path instantDataExe)
      throws IOException {

    try (ReadableByteChannel readableByteChannel =
            Channels.newChannel(streamSource.getInputStream());
        FileOutputStream fileOutputStream =
            new FileOutputStream(instantDataExe.toFile(), false /*append*/)) {

      // Writing starts at position 0, and the returned byte count is the value compared against
      // the declared size.
      long transferred =
          fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
      verifyTransferSize(streamSource, transferred);
    }
  }

  private void verifyTransferSize(DownloadStreamSource streamSource, long transferred)
      throws IOException {

    // When the source reports no size, no comparison is made. If it declares 1,000 bytes and 998
    // were written, an IOException naming both numbers is thrown, and the partial file is left on
    // disk.
    OptionalLong inputSize = streamSource.size();
    if (inputSize.isPresent() && transferred != inputSize.getAsLong()) {
      throw new IOException(
          strRes.format(
              "file.service.transfer.error",
              inputSize.getAsLong(),
              transferred));
    }
  }

  /**
   * Carries no message or cause; download throws it only for a failed publisher check.
   */
  static class VerifyException extends Exception {

  }
}
