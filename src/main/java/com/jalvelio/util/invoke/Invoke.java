/*
 * Keeps one shared do-nothing IoCommand, identity Transform and no-op Operation, handed out by
 * static getters so callers reuse them.
 */
package com.jalvelio.util.invoke;

import com.jalvelio.util.invoke.constructs.IoCommand;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;

import java.io.IOException;

public class Invoke {
	private final static IoCommand NOC_IO = new IoCommand() {
		@Override
		public void execute() throws IOException {

		}
	};

	private final static Transform<?, ?> IDENTITY_TRANSFORM = new Transform<Object, Object>() {
		@Override
		public Object transform(final Object obj) {
			return obj;
		}
	};

	private final static Operation<?> NOP = new Operation<Object>() {

		@Override
		public void perform(final Object obj) {
			// do nothing.
		}
	};

	@SuppressWarnings("unchecked")
	public static <T> Transform<T, T> getIdentityTransform(
			final Class<T> clazz) {
		// The cast holds for any T because the argument comes back unchanged; clazz only fixes T
		// and is never read.
		return (Transform<T, T>) IDENTITY_TRANSFORM;
	}

	public static IoCommand getIoNoc() {
		return NOC_IO;
	}

	@SuppressWarnings("unchecked")
	public static <T> Operation<T> getNOP() {
		// One instance serves every T since perform ignores its argument.
		return (Operation<T>) NOP;
	}

}
