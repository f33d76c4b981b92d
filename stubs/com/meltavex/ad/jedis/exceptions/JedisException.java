/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis.exceptions;

/**
 * Any Redis or connection error, with Redis's own message.
 */
public class JedisException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JedisException(String message) {
		super(message);
	}

	public JedisException(String message, Throwable cause) {
		super(message, cause);
	}
}
