/*
 * Value holder, with final fields, for a host and the databases found on it. Each database is
 * described by user, connection type, connection name, Oracle home, output path and an optional
 * port. Equality and hashing are value based and compare the host and the database list element by
 * element, so two results with the same content compare equal.
 */
package com.jalvelio.orarman.settings;

import com.jalvelio.dto.orarman.OracleRmanConnectionType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public class OracleRmanDiscoveredServer
{
	private final String host;
	private final List<Database> databases;
	
	/**
	 * Package-private. A null list becomes the shared empty list, which rejects additions. Any
	 * other list is stored as given, so later changes by the caller show through.
	 */
	OracleRmanDiscoveredServer(final String host, List<Database> databases) {
		this.host = host;
		this.databases = databases == null ? Collections.emptyList() : databases;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public List<Database> getDatabases() {
		return this.databases;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OracleRmanDiscoveredServer)) return false;
		OracleRmanDiscoveredServer that = (OracleRmanDiscoveredServer) o;
		// List equality compares the databases in order, so the same databases listed in another
		// order make two servers unequal.
		return Objects.equals(host, that.host) && Objects.equals(databases, that.databases);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(host, databases);
	}
	@Override
	public String toString() {
		return "OracleRmanDiscoveredServer{"
			+ "host='" + host + '\''
			+ ", databases=" + databases
			+ '}';
	}
	
	public static class Database {
		private final String username;
		private final OracleRmanConnectionType connectionType;
		private final String connectionName;
		private final String oracleHome;
		private final String outputPath;
		private final OptionalInt port;
		
		public Database(final String username, final OracleRmanConnectionType connectionType, final String connectionName, final String oracleHome, final String outputPath, final OptionalInt port) {
			this.username = username;
			this.connectionType = connectionType;
			this.connectionName = connectionName;
			this.oracleHome = oracleHome;
			this.outputPath = outputPath;
			this.port = port;
		}
		
		public String getUsername() {
			return this.username;
		}
		
		public OracleRmanConnectionType getConnectionType() {
			return this.connectionType;
		}
		
		public String getConnectionName() {
			return this.connectionName;
		}
		
		public String getOracleHome() {
			return this.oracleHome;
		}
		
		public String getOutputPath() {
			return this.outputPath;
		}
		
		public OptionalInt getPort() {
			return this.port;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Database)) return false;
			Database database = (Database) o;
			// OptionalInt compares by value, so an empty port equals only another empty port.
			return Objects.equals(port, database.port) && Objects.equals(username, database.username) && connectionType == database.connectionType && Objects.equals(connectionName, database.connectionName) && Objects.equals(oracleHome, database.oracleHome) && Objects.equals(outputPath, database.outputPath);
		}
		
		@Override
		public int hashCode() {
			// The hash leaves out username although equals uses it. The contract still holds,
			// since equal objects share a hash; entries that differ only by user simply land on
			// the same hash.
			return Objects.hash(connectionType, connectionName, oracleHome, outputPath, port);
		}
		
		@Override
		public String toString() {
			return "Database{"
				+ "username=" + username
				+ ", connectionType=" + connectionType
				+ ", connectionName='" + connectionName + '\''
				+ ", oracleHome='" + oracleHome + '\''
				+ ", outputPath='" + outputPath + '\''
				+ ", port=" + port
				+ '}';
		}
	}
}
