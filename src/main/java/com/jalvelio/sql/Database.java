package com.jalvelio.sql;

import java.util.Objects;
import java.util.Optional;

/**
 * A database of a SQL Server instance, with the error that keeps it from being backed up, if any.
 */
public class Database {

  public enum Error {
    OFFLINE,
    BACKUP_FAILED,
    MASTER_NOT_RESTORABLE,
    SERVER_NAME_CHANGED
  }

  private final String name;
  private Optional<Error> error;

  public Database(String name, Optional<Error> error) {
    this.name = name;
    this.error = error;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Database)) {
      return false;
    }
    Database that = (Database) o;
    return Objects.equals(name, that.name) && Objects.equals(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, error);
  }
}
