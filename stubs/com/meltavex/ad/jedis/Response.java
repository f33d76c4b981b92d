/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

import com.meltavex.ad.jedis.exceptions.JedisException;

import redis.clients.jedis.Builder;

/**
 * The reply of a queued command, readable after the pipeline is synced.
 */
public class Response<T> {
	private final redis.clients.jedis.Response<Object> reply;
	private final Builder<T> builder;

	Response(redis.clients.jedis.Response<Object> reply, Builder<T> builder) {
		this.reply = reply;
		this.builder = builder;
	}

	public T get() {
		try {
			return builder.build(reply.get());
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}
}
