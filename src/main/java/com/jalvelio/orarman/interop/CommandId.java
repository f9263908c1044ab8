package com.jalvelio.orarman.interop;

import java.util.Objects;

/**
 * The COMMAND_ID an RMAN job is tagged with (SET COMMAND ID TO '...'), by which its job details
 * are found again.
 */
public class CommandId {
	private final String id;

	public CommandId(String id) {
		if (id == null || id.isEmpty())
			throw new IllegalArgumentException("id must be specified");
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof CommandId && id.equals(((CommandId) o).id));
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
