/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Pool settings: maxActive connections at most, maxIdle kept idle, maxWait ms to wait for one.
 */
public class JedisPoolConfig extends GenericObjectPoolConfig<redis.clients.jedis.Jedis> {
	public void setMaxActive(int maxActive) {
		setMaxTotal(maxActive);
	}

	public void setMaxWait(long maxWait) {
		setMaxWait(Duration.ofMillis(maxWait));
	}
}
