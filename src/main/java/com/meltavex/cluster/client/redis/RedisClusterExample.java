/*
 * Runs the partitioned client against a live cluster named on the command line. It first writes
 * and reads five keys through one pipeline and prints each key's partition. It then runs one
 * key-count worker per partition against that partition's pooled connection.
 */
package com.meltavex.cluster.client.redis;

import com.meltavex.ad.jedis.Jedis;
import com.meltavex.ad.jedis.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Example of the client: writes and reads a few keys through the partitioned pipeline, then asks
 * each partition's master for its key count with a MultiOpWorker.
 */
public class RedisClusterExample {
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments it prints usage and never touches ZooKeeper.
		if (args.length < 2) {
			System.out.println("Usage: RedisClusterExample <cluster> <zk host:port>");
			return;
		}
		RedisClusterPools pools = new RedisClusterPools(args[0], args[1], 10000, 2000);
		RedisClusterPoolClientPipelined client = new RedisClusterPoolClientPipelined();
		client.setClient(pools);
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			keys.add("example:" + i);
			client.set(keys.get(i), "value" + i);
		}
		// The returned responses are read in the loop below, after syncAndClosePipeline.
		List<Response<String>> values = client.mgetString(keys);
		client.syncAndClosePipeline();
		for (int i = 0; i < keys.size(); i++) {
			System.out.println(keys.get(i) + " = " + values.get(i).get() + " (partition "
					+ pools.getHashFunc().hash(keys.get(i)) + ")");
		}

		// One thread per partition is allocated, but each submit is followed by get, so the
		// workers run one at a time.
		ExecutorService executor = Executors.newFixedThreadPool(pools.getPoolsLen());
		for (int partition : pools.getAllPartitions()) {
			RedisClusterPool pool = (RedisClusterPool) pools.getPool(partition);
			Jedis j = pool.getResource();
			System.out.println("partition " + partition + " " + executor.submit(new KeyCountWorker(j, "db0")).get());
			pool.returnResource(j);
		}
		executor.shutdown();
	}

	/**
	 * Reads one keyspace line of INFO, such as "keys=3,expires=0,avg_ttl=0".
	 */
	static class KeyCountWorker extends MultiOpWorker<String, String> {
		KeyCountWorker(Jedis j, String db) {
			super(j, db);
		}

		@Override
		public String call() throws Exception {
			// Looks up the map returned by info() with params, the value passed to the
			// constructor.
			return j.info().get(params);
		}
	}
}
