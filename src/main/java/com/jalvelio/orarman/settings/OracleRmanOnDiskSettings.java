/*
 * Settings model read from and written to JSON: a list of servers, each with its databases, plus a
 * selection model. Each database carries a credentials id, connection details, an output location
 * with optional POSIX owner and mode, an optional port, an optional error and its tablespaces.
 * Databases change by copying, through methods that return a new instance with one field replaced,
 * and the selection model is the only field with a setter. Constructors replace absent lists with
 * defaults, so the getters need no null checks.
 */
package com.jalvelio.orarman.settings;

import com.jalvelio.dto.orarman.OracleRmanConnectionType;
import com.jalvelio.dto.orarman.OracleRmanDatabase;
import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Include.ALWAYS makes the settings object write selectionModel even when it is null.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class OracleRmanOnDiskSettings {
	
	private final List<Server> servers;
	/**
	 * Not final: setSelectionModel replaces it after construction, and it stays null if the JSON
	 * omits it.
	 */
	private SelectionModel selectionModel;
	
	@JsonCreator
	public OracleRmanOnDiskSettings(@JsonProperty("servers") List<Server> servers, @JsonProperty("selectionModel") SelectionModel selectionModel) {
		// A missing servers list becomes the shared empty list, which rejects additions, unlike
		// the growable lists that the nested classes create.
		this.servers = servers == null ? Collections.emptyList() : servers;
		this.selectionModel = selectionModel;
	}
	
	public OracleRmanOnDiskSettings(List<Server> servers) {
		// Starts with a fresh selection model rather than null.
		this(servers, new SelectionModel());
	}
	
	public List<Server> getServers() {
		return this.servers;
	}
	
	public SelectionModel getSelectionModel() {
		return this.selectionModel;
	}
	
	public void setSelectionModel(SelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}
	
	@Override
	public String toString() {
		return "OracleRmanOnDiskSettings{"
			+ "servers=" + servers
			+ ", selectionModel=" + selectionModel
			+ '}';
	}
	
	public static class Server {
		private final String host;
		private final List<Database> databases;
		
		@JsonCreator
		public Server(@JsonProperty("host") String host, @JsonProperty("databases") List<Database> databases) {
			this.host = host;
			// A missing list becomes a new growable ArrayList, so databases can be added to this
			// server afterwards.
			this.databases = databases == null ? Lists.newArrayList() : databases;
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
			if (!(o instanceof Server)) return false;
			Server server = (Server) o;
			// Two servers are equal only if their databases match in the same order.
			return Objects.equals(host, server.host) && Objects.equals(databases, server.databases);
		}
		@Override
		public int hashCode() {
			return Objects.hash(host, databases);
		}
		
		@Override
		public String toString() {
			return "Server{"
				+ "host='" + host + '\''
				+ ", databases=" + databases
				+ '}';
		}
	}
	
	public static class Database {
		private final String name;
		private final UUID credentialsId;
		private final OracleRmanConnectionType connectionType;
		private final String connectionName;
		private final String oracleHome;
		private final String outputPath;
		private final String outputPosixOwner;
		private final String outputPosixMode;
		private final OptionalInt port;
		/**
		 * The constructor stores the optional error as given, so a null passed in stays null.
		 */
		private final Optional<OracleRmanDatabase.Error> error;
		private final List<TableSpace> tableSpaces;
		
		/**
		 * name and credentialsId are marked required for Jackson, but no field is checked here. A
		 * null tableSpaces list becomes a new, empty, growable list.
		 */
		public Database(
			@JsonProperty(value = "name", required = true) String name,
			@JsonProperty(value = "credentialsId", required = true) UUID credentialsId,
			@JsonProperty("connectionType") OracleRmanConnectionType connectionType,
			@JsonProperty("connectionName") String connectionName,
			@JsonProperty("oracleHome") String oracleHome,
			@JsonProperty("outputPath") String outputPath,
			@JsonProperty("outputPosixOwner") String outputPosixOwner,
			@JsonProperty("outputPosixMode") String outputPosixMode,
			@JsonProperty("port") OptionalInt port,
			@JsonProperty("error") Optional<OracleRmanDatabase.Error> error,
			@JsonProperty("tableSpaces") List<TableSpace> tableSpaces
		)
		{
			this.name = name;
			this.credentialsId = credentialsId;
			this.connectionType = connectionType;
			this.connectionName = connectionName;
			this.oracleHome = oracleHome;
			this.outputPath = outputPath;
			this.outputPosixOwner = outputPosixOwner;
			this.outputPosixMode = outputPosixMode;
			this.port = port;
			this.error = error;
			this.tableSpaces = tableSpaces == null ? Lists.newArrayList() : tableSpaces;
		}
		
		public String getName() {
			return this.name;
		}
		
		public UUID getCredentialsId() {
			return this.credentialsId;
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
		
		/**
		 * NON_EMPTY drops this property from JSON output when it is null or an empty string; the
		 * mode getter below follows the same rule.
		 */
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public String getOutputPosixOwner() {
			return this.outputPosixOwner;
		}
		
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public String getOutputPosixMode() {
			return this.outputPosixMode;
		}
		
		public OptionalInt getPort() {
			return this.port;
		}
		
		public List<TableSpace> getTableSpaces() {
			return this.tableSpaces;
		}
		
		public Database tableSpaces(List<TableSpace> tableSpaces) {
			// Returns a copy with only the tablespaces replaced and leaves this instance
			// unchanged. Passing null gives the copy an empty list through the constructor.
			return new Database(this.name, this.credentialsId, this.connectionType, this.connectionName, this.oracleHome, this.outputPath, this.outputPosixOwner, this.outputPosixMode, this.port, this.error, tableSpaces);
		}
		
		public Optional<OracleRmanDatabase.Error> getError() {
			return this.error;
		}
		
		public Database error(Optional<OracleRmanDatabase.Error> error) {
			// Returns a copy with only the error replaced; the copy shares the same tablespace
			// list object with this instance.
			return new Database(this.name, this.credentialsId, this.connectionType, this.connectionName, this.oracleHome, this.outputPath, this.outputPosixOwner, this.outputPosixMode, this.port, error, this.tableSpaces);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Database)) return false;
			Database database = (Database) o;
			// Equality covers all eleven fields, with port and error compared by their optional
			// value.
			return Objects.equals(name, database.name) && Objects.equals(credentialsId, database.credentialsId) && connectionType == database.connectionType && Objects.equals(connectionName, database.connectionName) && Objects.equals(oracleHome, database.oracleHome) && Objects.equals(outputPath, database.outputPath) && Objects.equals(outputPosixOwner, database.outputPosixOwner) && Objects.equals(outputPosixMode, database.outputPosixMode) && Objects.equals(port, database.port) && Objects.equals(error, database.error) && Objects.equals(tableSpaces, database.tableSpaces);
		}
		
		@Override
		public int hashCode() {
			// The hash uses the same eleven fields as equals, so equal databases hash alike.
			return Objects.hash(name, credentialsId, connectionType, connectionName, oracleHome, outputPath, outputPosixOwner, outputPosixMode, port, error, tableSpaces);
		}
		@Override
		public String toString() {
			return "Database{"
				+ "name='" + name + '\''
				+ ", credentialsId=" + credentialsId
				+ ", connectionType=" + connectionType
				+ ", connectionName='" + connectionName + '\''
				+ ", oracleHome='" + oracleHome + '\''
				+ ", outputPath='" + outputPath + '\''
				+ ", outputPosixOwner='" + outputPosixOwner + '\''
				+ ", outputPosixMode='" + outputPosixMode + '\''
				+ ", port=" + port
				+ ", error=" + error
				+ ", tableSpaces=" + tableSpaces
				+ '}';
		}
	}
	
	/**
	 * One tablespace as stored in the settings: name, status, contents, allocation type and a
	 * logging flag, all fixed at construction.
	 */
	public static class TableSpace {
		private final String name;
		private final String status;
		private final String contents;
		private final String allocType;
		private final boolean logging;
		
		@JsonCreator
		public TableSpace(
			@JsonProperty("name") String name,
			@JsonProperty("status") String status,
			@JsonProperty("contents") String contents,
			@JsonProperty("allocType") String allocType,
			@JsonProperty("logging") boolean logging
		) {
			this.name = name;
			this.status = status;
			this.contents = contents;
			this.allocType = allocType;
			this.logging = logging;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getStatus() {
			return this.status;
		}
		
		public String getContents() {
			return this.contents;
		}
		
		public String getAllocType() {
			return this.allocType;
		}
		
		public boolean isLogging() {
			return this.logging;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof TableSpace)) return false;
			TableSpace that = (TableSpace) o;
			// All five fields take part in both equality and the hash.
			return logging == that.logging && Objects.equals(name, that.name) && Objects.equals(status, that.status) && Objects.equals(contents, that.contents) && Objects.equals(allocType, that.allocType);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(name, status, contents, allocType, logging);
		}
	}
}
