/*
 * Value holder for a SQL Server instance, made up of a name, an optional error and a list of
 * databases. Equality and hash code cover all three fields, but the error can be reset and the
 * list changed in place. An Instance used as a hash set element or map key can therefore stop
 * being found after setError, or after a database is added to its list, including a change made
 * through the list the caller passed in.
 */
package com.jalvelio.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A SQL Server instance and its databases. The database list is held as given and may be added to.
 */
public class Instance {

  public enum Error {
    OFFLINE
  }

  private final String name;
  private Optional<Error> error;
  private final List<Database> databases;

  public Instance(String name) {
    this(name, Optional.empty(), new ArrayList<>());
  }

  public Instance(String name, Optional<Error> error, List<Database> databases) {
    this.name = name;
    this.error = error;
    this.databases = databases;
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

  public List<Database> getDatabases() {
    return databases;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Instance)) {
      return false;
    }
    Instance that = (Instance) o;
    return Objects.equals(name, that.name) && Objects.equals(error, that.error) && Objects.equals(databases, that.databases);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, error, databases);
  }
}
