/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

import com.meltavex.ad.jedis.exceptions.JedisException;

/**
 * A pool of connections to one Redis server.
 */
public class JedisPool {
	private final redis.clients.jedis.JedisPool pool;

	public JedisPool(JedisPoolConfig config, String host, int port, int timeout) {
		pool = new redis.clients.jedis.JedisPool(config, host, port, timeout);
	}

	public Jedis getResource() {
		try {
			return new Jedis(pool.getResource());
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}

	public void returnResource(Jedis jedis) {
		pool.returnResource(jedis.jedis);
	}

	public void returnBrokenResource(Jedis jedis) {
		pool.returnBrokenResource(jedis.jedis);
	}

	public void destroy() {
		pool.destroy();
	}
}
