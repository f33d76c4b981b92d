/*
 * Wraps one JedisPool built for a single host and port and passes borrow, return and destroy
 * through to it, turning a null borrow into a JedisException so callers need no null check.
 */
package com.meltavex.cluster.client.redis;

import com.meltavex.ad.jedis.Jedis;
import com.meltavex.ad.jedis.JedisPool;
import com.meltavex.ad.jedis.JedisPoolConfig;
import com.meltavex.ad.jedis.exceptions.JedisException;
import com.meltavex.cluster.client.ClusterPool;

/**
 * 这里会包含一个JedisPool，其实说roll也好，说wrapper也好，这个ClusterPool实现
 * （RedisClusterPool）会包含一个ACTUALPool（泛型），具体代码实现中就是JedisPool。
 */
public class RedisClusterPool extends ClusterPool<JedisPool, Jedis> {

	/**
	 * Each instance is tied to one address; moving to another node means building a new instance.
	 */
	public RedisClusterPool(JedisPoolConfig jPoolCfg, String Addr, int port,
			int timeout) {
		pool = new JedisPool(jPoolCfg, Addr, port, timeout);
	}

	@Override
	public void destroy() throws JedisException {
		pool.destroy();
	}

	@Override
	public Jedis getResource() throws JedisException {
		Jedis j = pool.getResource();
		if (j != null)
			return j;
		throw new JedisException("Null getting Jedis Resource from Pool.");
	}

	@Override
	public void returnResource(Jedis jedis) throws JedisException {
		pool.returnResource(jedis);
	}

	@Override
	public void returnBrokenResource(Jedis jedis) throws JedisException {
		pool.returnBrokenResource(jedis);
	}
}
