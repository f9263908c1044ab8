/*
 * Names a database by SID or by service name; the Type picks the JDBC URL pattern that the name is
 * put into.
 */
package com.jalvelio.orarman.interop;

public class NetConnectId {
	private final String name;
	private final Type type;

	public enum Type {
		SID("jdbc:oracle:thin:@%s:%d:%s"), SERVICE_NAME("jdbc:oracle:thin:@//%s:%d/%s");

		private String jdbcConnectFormat;

		Type(String jdbcConnectFormat) {
			this.jdbcConnectFormat = jdbcConnectFormat;
		}

		public String getJdbcConnectFormat() {
			return jdbcConnectFormat;
		}
	}

	public NetConnectId(String name, Type type) {
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("name must be specified");
		if (type == null)
			throw new IllegalArgumentException("type must be specified");

		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return "NetConnectId{" + "name='" + name + '\'' + ", type=" + type + '}';
	}
}
