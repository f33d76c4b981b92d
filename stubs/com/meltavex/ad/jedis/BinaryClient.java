/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

public class BinaryClient {
	/**
	 * Where LINSERT puts the value: before or after the pivot.
	 */
	public enum LIST_POSITION {
		BEFORE, AFTER
	}
}
