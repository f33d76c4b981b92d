/*
 * Runs a cluster agent for one Redis node: main parses six arguments and retries startup, and
 * execAgent builds the agent, calls init then start, and keeps it in the static agent field. init
 * opens one Jedis connection to the node, which ping, slaveOf, testAndSlaveOf and cancelSlaveOf
 * share. ping treats a Redis that is still loading its dataset as healthy for a while, counting
 * loading errors in DBLoadingTime.
 */
package com.meltavex.cluster.agent.redis;

import com.meltavex.ad.jedis.Jedis;
import com.meltavex.ad.jedis.exceptions.JedisException;
import com.meltavex.cluster.ClusterException;
import com.meltavex.cluster.agent.Agent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RedisAgent extends Agent {
	private Jedis client;
	/**
	 * Timeout handed to each Jedis this class constructs; setRedisTimeOut affects only clients
	 * created afterwards by init, reconnectRedis or ping's fallback.
	 */
	private int redisTimeOut = 500;
	/**
	 * Number of consecutive loading errors ping reports as healthy: the 300th makes addAndGet
	 * return 300, which fails the < test, so ping returns false and resets the count.
	 */
	private int DBLoadingWatersheld = 300;
	private AtomicInteger DBLoadingTime;

	private static Log logger = LogFactory.getLog(RedisAgent.class);

	public static RedisAgent agent = null;

	public static void main(String[] args) {
		// Fewer than six arguments start nothing; a count of 10 gives at most nine attempts, and
		// non-numeric ports or partition throw NumberFormatException.
		if (args.length >= 6) {
			retryExecAgent(args[0], Integer.valueOf(args[1]), args[2], args[3],
					Integer.valueOf(args[4]), Integer.valueOf(args[5]), 10);
		}
	}

	public RedisAgent(final String clusterName, final int partition,
			final String zk, final String nhost, final int nport,
			final int baseport) {
		super(clusterName, partition, zk, nhost, nport, baseport);
	}

	/**
	 *	反复尝试启动agent，每次失败后等待2秒，最多尝试count-1次
	 */
	public static boolean retryExecAgent(String clusterName, int partition,
			String zk, String nhost, int nport, int baseport, int count) {
		// The pre-decrement means a count of 1 or less makes no attempt, and the 2-second sleep
		// also follows the final failure before false is returned.
		while (--count > 0) {
			if (execAgent(clusterName, partition, zk, nhost, nport, baseport)) {
				return true;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean execAgent(final String clusterName,
			final int partition, final String zk, final String nhost,
			final int nport, final int baseport) {
		try {
			// Each attempt replaces the static agent, even when init or start then throws, so
			// agent can hold an instance that never started.
			agent = new RedisAgent(clusterName, partition, zk, nhost, nport,
					baseport);
			agent.init();
			agent.start();
			return true;
		} catch (Exception e) {
			logger.error("Error exec agent: ", e);
			return false;
		}
	}

	@Override
	public void init() throws ClusterException {
		super.init();
		// The client exists only after init, so ping and the slave methods must not run before it.
		client = new Jedis(getNodeHost(), getNodePort(), redisTimeOut);
		DBLoadingTime = new AtomicInteger(0);
	}

	public void reconnectRedis() {
		client.disconnect();
		client = new Jedis(getNodeHost(), getNodePort(), redisTimeOut);
	}

	/*
	 * 只有在redis的DBloading时会在一段时间内返回true，其他情况下都是尝试ping一遍，如果正常返回PONG，就返回true
	 */
	@Override
	public boolean ping() {
		try {
			// A reply other than PONG returns false without touching the counter; a PONG clears it
			// so the next loading spell gets the full allowance.
			if (!client.ping().equalsIgnoreCase("PONG"))
				return false;
			if (DBLoadingTime.get() > 0)
				DBLoadingTime.set(0);
			return true;
		} catch (JedisException e) {
			// Only the loading message, matched as a substring, counts toward the allowance; any
			// other Jedis error, or a loading error once the allowance is spent, drops the
			// connection and reports the node down.
			if (e.getMessage().indexOf("Redis is loading the dataset in memory") != -1
					&& DBLoadingTime.addAndGet(1) < DBLoadingWatersheld) {
				logger.error("Redis DB loading. Times is " + DBLoadingTime.get(),
						e);
				return true;
			}
			// If disconnecting fails, a fresh client is opened after a 2-second pause; otherwise
			// the same client object is kept.
			try {
				client.disconnect();
			} catch (JedisException je) {
				// 断开失败时，等待后重新建立连接
				delay(2000);
				client = new Jedis(getNodeHost(), getNodePort(), redisTimeOut);
			}
			DBLoadingTime.set(0);
			return false;
		}
	}

	public boolean slaveOf(String nodeAddress) {
		try {
			client.slaveof(nodeAddress.split(":")[0],
					Integer.valueOf(nodeAddress.split(":")[1]));
			return true;
		} catch (JedisException e) {
			return false;
		}
	}

	/**
	 * 如果已经是该节点的slave，就不再执行slaveof命令。
	 */
	@Override
	public boolean testAndSlaveOf(String nodeAddress) {
		try {
			Map<String, String> infom = client.info();
			// INFO values are compared as text, so master_port must equal the part after the colon
			// exactly; any mismatch or a missing role reissues slaveof.
			if (infom.get("role") == null
					|| !infom.get("role").equals("slave")
					|| !infom.get("master_host").equals(
							nodeAddress.split(":")[0])
					|| !infom.get("master_port").equals(
							nodeAddress.split(":")[1])) {
				logger.error("Executing slaveof command");
				return slaveOf(nodeAddress);
			}
			logger.info("Already slave, no need to executing slaveof command");
			return true;
		} catch (JedisException e) {
			logger.error("JedisException : ", e);
			reconnectRedis();
			return false;
		} catch (Exception e) {
			logger.error("Exception when invoking slaveof: ", e);
			return false;
		}
	}

	@Override
	public boolean cancelSlaveOf() {
		// Retries every 2 seconds with no limit, so the caller blocks until the node accepts the
		// command.
		while (true) {
			try {
				client.slaveofNoOne();
				return true;
			} catch (JedisException e) {
				logger.error("Catch JedisException", e);
				delay(2000);
			}
		}
	}

	public int getRedisTimeOut() {
		return redisTimeOut;
	}

	public void setRedisTimeOut(int redisTimeOut) {
		this.redisTimeOut = redisTimeOut;
	}

}
