/*
 * Supplies Redis pools to the partition bookkeeping in ClusterPools: each partition's master gets
 * a RedisClusterPool built from the current static pool settings, a master change swaps in a new
 * pool, and a partition that loses its master has its pool removed and destroyed. The constructor
 * connects to ZooKeeper, runs init to fill the pools and learn the slot count, and only then
 * builds the SimpleHashing from that count.
 */
package com.meltavex.cluster.client.redis;

import com.meltavex.ad.jedis.JedisPoolConfig;
import com.meltavex.ad.jedis.exceptions.JedisException;
import com.meltavex.cluster.ClusterException;
import com.meltavex.cluster.client.ClusterPools;
import com.meltavex.cluster.client.IHashFunc;
import com.meltavex.cluster.client.SimpleHashing;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RedisClusterPools extends ClusterPools {
	private int hashSlotNum;
	private IHashFunc hashFunc;
	private int redisTimeOut;

	private static Log logger = LogFactory.getLog(RedisClusterPools.class);

	private static int jPoolCfgMaxActive = 1000;
	private static int jPoolCfgMaxIdle = 100;
	private static int jPoolCfgMaxWait = 1000;

	public RedisClusterPools(String clusterName, String zkAddress,
			int zkTimeout, int redisTimeout)
			throws ClusterException.ClusterConnException {
		super(clusterName, zkAddress);
		// Set before init because init creates pools through createClusterPool, which reads this
		// timeout; assigned later, the first pools would get 0.
		redisTimeOut = redisTimeout;
		setSessionTimeOut(zkTimeout);
		try {
			connect();
		} catch (ClusterException e) {
			throw new ClusterException.ClusterConnException(e);
		}
		init();
		// Must follow init, which fills hashSlotNum through setHashSlotNum.
		hashFunc = new SimpleHashing(hashSlotNum);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavex.cluster.client.ClusterPools#createClusterPool(int,
	 * java.lang.String, java.util.List)
	 */
	@Override
	protected void createClusterPool(int partition, String master,
			List<String> slaves) {
		// A partition that already has a pool is left unchanged.
		if (pools.containsKey(partition) == false) {
			RedisClusterPool pool = new RedisClusterPool(getJedisPoolConfig(),
					getHostFromNodeValue(master), getPortFromNodeValue(master),
					redisTimeOut);
			pools.put(partition, pool);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavex.cluster.client.ClusterPools#destroyClusterPool(int)
	 */
	@Override
	protected void destroyClusterPool(int partition) {
		if (pools != null && pools.containsKey(partition)) {
			try {
				pools.remove(partition).destroy();
			} catch (JedisException e) {
				logger.error("fail destroy ClusterPool", e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavex.cluster.client.ClusterPools#updateMaster(int,
	 * java.lang.String)
	 */
	@Override
	public void updateMaster(int partition, String nodeValue) {
		// The new pool is built before the old one is destroyed; a failed destroy is only logged
		// and the new pool is installed anyway.
		RedisClusterPool pool = new RedisClusterPool(getJedisPoolConfig(),
				getHostFromNodeValue(nodeValue),
				getPortFromNodeValue(nodeValue), redisTimeOut);
		logger.info("New Pool on " + nodeValue + " Created.");
		try {
			pools.get(partition).destroy();
		} catch (JedisException e) {
			logger.error("fail destroy ClusterPool", e);
		}
		pools.put(partition, pool);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavex.cluster.client.ClusterPools#updateSlaves(int,
	 * java.util.List)
	 */
	@Override
	public void updateSlaves(int partition, List<String> slaves) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavex.cluster.client.ClusterPools#setHashSlotNum(int)
	 */
	@Override
	protected void setHashSlotNum(int num) {
		// Later calls, such as from handleZKExpire, change only this field; the hash function
		// built in the constructor keeps its original slot count.
		hashSlotNum = num;
	}

	public IHashFunc getHashFunc() {
		return hashFunc;
	}

	/**
	 * Static and shared by all instances; getJedisPoolConfig reads these values each time it runs,
	 * so only pools created afterwards use them.
	 */
	public static void setJedisPoolConfig(int maxActive, int maxIdle,
			int maxWait) {
		jPoolCfgMaxActive = maxActive;
		jPoolCfgMaxIdle = maxIdle;
		jPoolCfgMaxWait = maxWait;
	}

	public JedisPoolConfig getJedisPoolConfig() {
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxActive(jPoolCfgMaxActive);
		jedisPoolConfig.setMaxIdle(jPoolCfgMaxIdle);
		jedisPoolConfig.setMaxWait(jPoolCfgMaxWait);
		return jedisPoolConfig;
	}
}
