package com.torrador.core;

/**
 * Builds the goals/passives of a behavior for one concrete entity,
 * adding them to the given {@link AttachContext}.
 */
@FunctionalInterface
public interface BehaviorFactory {

	/**
	 * May add nothing; the caller then ignores the entry. Exceptions are caught and logged by the
	 * caller.
	 */
	void create(AttachContext ctx);
}
