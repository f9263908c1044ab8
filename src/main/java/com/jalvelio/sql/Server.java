package com.jalvelio.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A SQL Server host and its instances. The instance list is held as given and may be added to.
 */
public class Server {

  public enum Error {
    OFFLINE
  }

  private final String name;
  private Optional<Error> error;
  private final List<Instance> instances;

  /**
   * A server with no name and no instances, standing in where no server matches.
   */
  public Server() {
    this(null);
  }

  public Server(String name) {
    this(name, new ArrayList<>());
  }

  public Server(String name, List<Instance> instances) {
    this(name, Optional.empty(), instances);
  }

  public Server(String name, Optional<Error> error, List<Instance> instances) {
    this.name = name;
    this.error = error;
    this.instances = instances;
  }

  public String getName() {
    return name;
  }

  public Optional<Error> getError() {
    return error;
  }

  public void setError(Optional<Error> error) {
    this.error = error;
  }

  public List<Instance> getInstances() {
    return instances;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Server)) {
      return false;
    }
    Server that = (Server) o;
    return Objects.equals(name, that.name) && Objects.equals(error, that.error) && Objects.equals(instances, that.instances);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, error, instances);
  }
}
