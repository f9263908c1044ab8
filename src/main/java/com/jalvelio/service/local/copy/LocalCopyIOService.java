/*
 * Persists a single LocalCopyModel as JSON in a file whose path comes from the configured model
 * name via the tree path factory. getModel reports both a missing file and an unreadable file as
 * empty, which lets callers fall back to defaults. setModel replaces the file, and toBytes
 * serializes a model without touching disk.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyIOService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyIOService.class);

  private final StringResource strRes;
  private final TreePathFactory treePathFactory;
  private final ObjectMapper objectMapper;
  private final FileService fileService;
  private final String modelName;

  public LocalCopyIOService(TreePathFactory treePathFactory, ObjectMapper objectMapper,
      FileService fileService, StringResource strRes, String modelName) {
    this.treePathFactory = treePathFactory;
    this.objectMapper = objectMapper;
    this.fileService = fileService;
    this.strRes = strRes;
    this.modelName = modelName;
  }

  public Optional<LocalCopyModel> getModel() {
    // setModel builds the path the same way, so reads and writes always address the same file.
    Path path = Paths.get(this.treePathFactory.create(modelName).getName());
    try {
      if (!this.fileService.exists(path)) {
        return Optional.empty();
      }
      byte[] bytes = this.fileService.readAllBytes(path);
      LocalCopyModel model = this.objectMapper.readValue(bytes, LocalCopyModel.class);
      return Optional.of(model);
    } catch (IOException ex) {
      String message = MessageFormat.format(this.strRes.getString("json.failed.map.0"), path.toString());
      LOGGER.error(message, ex);
      return Optional.empty();
    }
  }

  public void setModel(LocalCopyModel model) throws IOException {
    Path modelPath = Paths.get(this.treePathFactory.create(modelName).getName());
    byte[] modelBytes = this.objectMapper.writeValueAsBytes(model);
    // The old file is deleted before the new bytes are written; if the write then fails, no model
    // file remains and getModel returns empty.
    this.fileService.deleteIfExists(modelPath);
    this.fileService.write(modelPath, modelBytes);
    LOGGER.info(MessageFormat.format(this.strRes.getString("json.updated.disk.0"), modelName));
  }

  /**
   * Serializes in memory only; the result is used for exported metadata rather than the stored
   * file.
   */
  public Optional<byte[]> toBytes(LocalCopyModel model) {
    try {
      return Optional.of(this.objectMapper.writeValueAsBytes(model));
    } catch (JsonProcessingException ex) {
      LOGGER.error(MessageFormat.format(this.strRes.getString("json.failed.bytes.0"), modelName), ex);
      return Optional.empty();
    }
  }
}
