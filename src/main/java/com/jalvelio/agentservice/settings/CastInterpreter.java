/*
 * Adapter contract: toStdValue normalizes an instance; setValue fills or builds a target from a
 * value.
 */
package com.jalvelio.agentservice.settings;

public interface CastInterpreter<T> {
	
	Object toStdValue(T object);
	
	Object setValue(T object, Object value);

}
