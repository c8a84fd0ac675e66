/*
 * Stands in for the Facebook SDK (3.x): its settings.
 */
package com.ralbetec.facebook;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which logging behaviors are on; Session reads it.
 */
public final class Settings {

	private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}

	static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		return loggingBehaviors.contains(behavior);
	}
}
