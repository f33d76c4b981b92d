/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

import com.meltavex.ad.jedis.exceptions.JedisException;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection to one Redis server. It connects at its first command, and again at the next
 * command after disconnect().
 */
public class Jedis {
	private String host;
	private int port;
	private int timeout;
	redis.clients.jedis.Jedis jedis;

	public Jedis(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	Jedis(redis.clients.jedis.Jedis jedis) {
		this.jedis = jedis;
	}

	private redis.clients.jedis.Jedis client() {
		if (jedis == null) {
			jedis = new redis.clients.jedis.Jedis(host, port, timeout);
		}
		return jedis;
	}

	public String ping() {
		try {
			return client().ping();
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}

	/**
	 * INFO's "field:value" lines as a map.
	 */
	public Map<String, String> info() {
		String info;
		try {
			info = client().info();
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String line : info.split("\r\n")) {
			int split = line.indexOf(':');
			if (split > 0 && !line.startsWith("#")) {
				fields.put(line.substring(0, split), line.substring(split + 1));
			}
		}
		return fields;
	}

	public String slaveof(String host, int port) {
		try {
			return client().slaveof(host, port);
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}

	public String slaveofNoOne() {
		try {
			return client().slaveofNoOne();
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		try {
			if (jedis != null) {
				jedis.disconnect();
			}
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}

	public Pipeline pipelined() {
		return new Pipeline(client().pipelined());
	}
}
