/*
 * Replaces the BSON ObjectId (org.bson.types.ObjectId) that the code vendored under this package:
 * only what MessageGenerator uses. 12 bytes as 24 lowercase hex characters: 4-byte seconds,
 * 5 random bytes per process, 3-byte counter, so ids made later sort higher.
 */
package com.torderio.android.chat.model;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectId {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long PROCESS = RANDOM.nextLong() & 0xffffffffffL;
	private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

	private final int timestamp;
	private final int counter;

	public ObjectId() {
		timestamp = (int) (System.currentTimeMillis() / 1000);
		counter = COUNTER.getAndIncrement() & 0xffffff;
	}

	public String toHexString() {
		return String.format("%08x%010x%06x", timestamp, PROCESS, counter);
	}
}
