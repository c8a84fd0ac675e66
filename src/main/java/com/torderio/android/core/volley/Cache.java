package com.torderio.android.core.volley;

import java.util.Collections;
import java.util.Map;

public interface Cache {
	public Entry get(String key);

	public void put(String key, Entry entry);

	public void initialize();

	public void invalidate(String key, boolean fullExpire);

	public void remove(String key);

	public void clear();

	public static class Entry {
		public byte[] data;

		public String etag;

		public long serverDate;

		public long ttl;

		public long softTtl;

		public Map<String, String> responseHeaders = Collections.emptyMap();

		/**
		 * Hard expiry: true once ttl, compared as epoch milliseconds, is earlier than now.
		 */
		public boolean isExpired() {
			return this.ttl < System.currentTimeMillis();
		}

		/**
		 * Soft expiry: the same check against softTtl, which can pass while isExpired is still
		 * false.
		 */
		public boolean refreshNeeded() {
			return this.softTtl < System.currentTimeMillis();
		}
	}
}
