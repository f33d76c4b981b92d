/*
 * Tests RedisClusterPools against live Redis servers registered in ZooKeeper. Each partition's
 * pool points at one registered server, and the pools follow node deletions, a ZooKeeper session
 * expiry, and a partition emptying and then refilling. Most checks read a pool's target through
 * masterPort, which asks the server for its tcp_port over a pooled connection. Two smaller tests
 * show that the static pool config affects only pools built after it is set, and that a
 * MultiOpWorker runs call() on another thread with the connection and parameter it was built with.
 */
package com.meltavex.cluster;

import static com.meltavex.cluster.Hosts.awaitValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltavex.ad.jedis.Jedis;
import com.meltavex.ad.jedis.exceptions.JedisException;
import com.meltavex.cluster.ClusterException.ClusterConnException;
import com.meltavex.cluster.client.IHashFunc;
import com.meltavex.cluster.client.redis.MultiOpWorker;
import com.meltavex.cluster.client.redis.RedisClusterPool;
import com.meltavex.cluster.client.redis.RedisClusterPools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class RedisClusterPoolsTest
{

    @After
    public void stopRedis() throws Exception
    {
        Hosts.stopAllRedis();
    }

    /**
     * Every test builds its pools the same way and changes only the cluster name, so each test
     * works in its own cluster.
     */
    private static RedisClusterPools pools(String cluster) throws Exception
    {
        return new RedisClusterPools(cluster, Hosts.zk(), 10000, 2000);
    }

    /*
     * the port of the Redis that a partition's pool points at.
     */
    private static Callable<Integer> masterPort(final RedisClusterPools pools,
            final int partition)
    {
        // The connection is returned in finally, so a failing INFO does not keep it out of the
        // pool that later calls borrow from.
        return new Callable<Integer>()
        {
            public Integer call() throws Exception
            {
                RedisClusterPool pool = (RedisClusterPool) pools.getPool(partition);
                Jedis j = pool.getResource();
                try
                {
                    return Integer.valueOf(j.info().get("tcp_port"));
                }
                finally
                {
                    pool.returnResource(j);
                }
            }
        };
    }

    @Test
    public void poolsPointAtEachPartitionsMasterAndFollowChanges() throws Exception
    {
        try
        {
            pools("nosuchcluster");
            fail();
        }
        catch (ClusterConnException e)
        {
            // no node in ZooKeeper
        }
        // Partition 0 gets a and then c. The asserts below expect its pool on a, the node
        // registered first, with c taking over only once a's node is deleted.
        int a = Hosts.startRedis(), b = Hosts.startRedis(), c = Hosts.startRedis();
        String nodeA = Hosts.register("follow", 0, a);
        String nodeB = Hosts.register("follow", 1, b);
        Hosts.register("follow", 0, c);
        RedisClusterPools pools = pools("follow");
        assertEquals(2, pools.getPoolsLen());
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)),
                new HashSet<Integer>(pools.getAllPartitions()));
        // getPool and getPoolsMap are expected to give the very same pool object for a partition.
        assertSame(pools.getPool(1), pools.getPoolsMap().get(1));
        assertEquals(a, (int) masterPort(pools, 0).call());
        assertEquals(b, (int) masterPort(pools, 1).call());
        // Twenty keys are expected to hash to both partitions, and to nothing but 0 and 1.
        IHashFunc hash = pools.getHashFunc();
        Set<Integer> hashes = new HashSet<Integer>();
        for (int i = 0; i < 20; i++)
        {
            hashes.add(hash.hash("key" + i));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), hashes);

        Hosts.client().delete(nodeA, -1);
        awaitValue(c, masterPort(pools, 0));

        // This is the session id before expiry. The wait below ends only on a different, non-zero
        // id, so the node changes that follow show pools still following changes on the new
        // session.
        final long old = pools.zk.getSessionId();
        Hosts.expire(old);
        awaitValue(true, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return pools.zk.getSessionId() != old && pools.zk.getSessionId() != 0;
            }
        });
        // Each step registers the next server before deleting the current one, so partition 1
        // moves b to c, then c to a, and has no node only once nodeA1 is deleted.
        String nodeC = Hosts.register("follow", 1, c);
        Hosts.client().delete(nodeB, -1);
        awaitValue(c, masterPort(pools, 1));
        String nodeA1 = Hosts.register("follow", 1, a);
        Hosts.client().delete(nodeC, -1);
        awaitValue(a, masterPort(pools, 1));
        // a partition left with no node loses its pool, and gets a new one when a node rejoins
        Hosts.client().delete(nodeA1, -1);
        // Partition 1 losing its pool drops the count from 2 to 1.
        awaitValue(1, new Callable<Integer>()
        {
            public Integer call() throws Exception
            {
                return pools.getPoolsLen();
            }
        });
        Hosts.register("follow", 1, b);
        awaitValue(b, masterPort(pools, 1));
    }

    @Test
    public void poolConfigAppliesToPoolsCreatedAfterIt() throws Exception
    {
        Hosts.register("config", 0, Hosts.startRedis());
        // before is built ahead of setJedisPoolConfig, so below it gives two connections where
        // after gives only one.
        RedisClusterPool before = (RedisClusterPool) pools("config").getPool(0);
        // With 1, 1, 300, after gives one connection. Its second getResource throws JedisException
        // no sooner than 300 ms, which the elapsed-time check measures.
        RedisClusterPools.setJedisPoolConfig(1, 1, 300);
        try
        {
            RedisClusterPool after = (RedisClusterPool) pools("config").getPool(0);
            assertNotNull(before.getResource());
            assertNotNull(before.getResource());
            assertNotNull(after.getResource());
            long start = System.currentTimeMillis();
            try
            {
                after.getResource();
                fail();
            }
            catch (JedisException e)
            {
                assertTrue(System.currentTimeMillis() - start >= 300);
            }
        }
        finally
        {
            // The config is static, so it is put back to 1000, 100, 1000, keeping pools built by
            // later tests off the one-connection limit.
            RedisClusterPools.setJedisPoolConfig(1000, 100, 1000);
        }
    }

    @Test
    public void multiOpWorkerRunsOnAPartitionsConnection() throws Exception
    {
        int redis = Hosts.startRedis();
        Hosts.register("worker", 0, redis);
        RedisClusterPool pool = (RedisClusterPool) pools("worker").getPool(0);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Jedis j = pool.getResource();
        try
        {
            // The anonymous subclass reads j and params, which were set from the constructor's
            // arguments, on the executor's thread. INFO's tcp_port on a partition 0 connection
            // must equal the registered port.
            assertEquals(String.valueOf(redis), executor.submit(
                    new MultiOpWorker<String, String>(j, "tcp_port")
                    {
                        public String call()
                        {
                            return j.info().get(params);
                        }
                    }).get());
        }
        finally
        {
            // The connection is returned and the executor shut down even when the assertion fails.
            pool.returnResource(j);
            executor.shutdown();
        }
    }
}
