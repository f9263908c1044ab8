package com.jalvelio.sql;

import com.jalvelio.selection.basic.BasicSelectionModel;

import java.io.IOException;
import java.util.List;

/**
 * Provides functions for manipulating SQL Models.
 */
public interface SqlModelFunctions {

  /**
   * Stores the given {@link SqlModel} object.
   *
   * @throws IOException Thrown if anything goes wrong during saving.
   */
  void store(SqlModel model) throws IOException;

  /**
   * Serializes the given SQL model.
   *
   * Returns the serialized model as byte array.
   *
   * @throws IOException Thrown if anything goes wrong during serialization.
   */
  byte[] toBytes(SqlModel model) throws IOException;

  /**
   * Create a copy of the given SQL model.
   *
   * @param model SQL model to copy.
   * @return A copy of the model.
   */
  SqlModel copyModel(SqlModel model);

  /**
   * Shallow copy of elements of provided list.
   */
  List<Server> copy(Iterable<Server> servers);

  /**
   * @return SQL model created from list of Server models.
   */
  SqlModel createModel(List<Server> servers);

  /**
   * Creates a new instance of the SQL model from host name, servers and selection
   * model.
   *
   * @param hostName       is the name of the host
   * @param servers        list servers.
   * @param selectionModel selection model with SQL includes and excludes.
   * @return new instance of SQL model
   */
  SqlModel createModel(String hostName, Iterable<Server> servers, BasicSelectionModel selectionModel);
}
