/*
 * Exercises a pipelined cluster client against two live Redis servers, registered as partitions 0
 * and 1 of one cluster. Commands queued on the client give Responses that hold nothing until
 * sync() or syncAndClosePipeline() runs; after that, each value is checked, along with the server
 * each key landed on. A pipeline exists only between setClient(pools) and a close, and a command
 * outside that window throws ClusterOpException, which assertNoPipeline checks. The second test
 * shows that a close which throws still leaves the client with no pipeline, both when a sync fails
 * and when a connection's pool has been replaced.
 */
package com.meltavex.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltavex.ad.jedis.BinaryClient;
import com.meltavex.ad.jedis.Response;
import com.meltavex.ad.jedis.SortingParams;
import com.meltavex.ad.jedis.Tuple;
import com.meltavex.cluster.ClusterException.ClusterOpException;
import com.meltavex.cluster.client.ClusterPool;
import com.meltavex.cluster.client.redis.RedisClusterPoolClientPipelined;
import com.meltavex.cluster.client.redis.RedisClusterPools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class RedisClusterPoolClientPipelinedTest
{

    /**
     * Runs after each test, pass or fail, so the Redis servers it started are stopped through
     * Hosts.
     */
    @After
    public void stopRedis() throws Exception
    {
        Hosts.stopAllRedis();
    }

    /**
     * Passes only if the command throws ClusterOpException with exactly this message. Another
     * message fails the assertEquals, and a call that returns reaches fail(), whose AssertionError
     * this catch does not take.
     */
    private static void assertNoPipeline(RedisClusterPoolClientPipelined client)
    {
        try
        {
            client.get("k");
            fail();
        }
        catch (ClusterOpException e)
        {
            assertEquals("No available pipeline connection", e.getMessage());
        }
    }

    @Test
    public void commandsGoToTheirKeysPartition() throws Exception
    {
        // One server per partition. redis[p] is later indexed by the partition a key hashes to, so
        // each array index must match the partition it is registered under.
        int[] redis = {Hosts.startRedis(), Hosts.startRedis()};
        Hosts.register("pipeline", 0, redis[0]);
        Hosts.register("pipeline", 1, redis[1]);
        RedisClusterPools pools = new RedisClusterPools("pipeline", Hosts.zk(), 10000, 2000);
        RedisClusterPoolClientPipelined client = new RedisClusterPoolClientPipelined();
        // Before setClient there is no pipeline, so even a read fails.
        assertNoPipeline(client);
        client.setClient(pools);

        // Worked chain on key s: SET 1, then INCRBY 4 gives 5, then APPEND 0 makes "50" and
        // answers its length 2, then GET gives "50". All four go to one partition's pipeline in
        // this order, so each sees the one before.
        client.set("s", "1");
        Response<Long> incr = client.incrBy("s".getBytes("UTF-8"), 4);
        Response<Long> append = client.append("s", "0");
        Response<String> get = client.get("s".getBytes("UTF-8"));

        Map<String, String> hash = new HashMap<String, String>();
        hash.put("f1", "v1");
        hash.put("f2", "v2");
        client.hmset("h", hash);
        Response<Map<String, String>> hgetAll = client.hgetAll("h");
        // HMGET answers in field order, with null for an absent field, hence v2 then null.
        Response<List<String>> hmget = client.hmget("h", "f2", "none");

        client.rpush("l", "a", "c");
        // LINSERT puts b before the pivot c in [a, c] and answers the new length, 3.
        Response<Long> linsert = client.linsert("l", BinaryClient.LIST_POSITION.BEFORE, "c", "b");
        Response<List<String>> lrange = client.lrange("l", 0, -1);

        // The repeated x is added once, so SADD answers 2.
        Response<Long> sadd = client.sadd("set", "x", "y", "x");
        Response<Boolean> sismember = client.sismember("set", "y");

        // Insertion order differs from score order, so the checks below show the order Redis gives
        // by score, not the map's order.
        Map<String, Double> scores = new LinkedHashMap<String, Double>();
        scores.put("m3", 3.0);
        scores.put("m1", 1.0);
        scores.put("m2", 2.0);
        client.zadd("z", scores);
        // m1 goes from 1.0 to 3.5, moving it from first to last. ZREVRANGEBYSCORE from 3.0 down to
        // 2.0 then gives m3 and m2, and leaves out m1, which is now above the 3.0 bound.
        Response<Double> zincrby = client.zincrby("z", 2.5, "m1");
        Response<Set<Tuple>> zrangeWithScores = client.zrangeWithScores("z", 0, -1);
        Response<Set<String>> zrevrangeByScore = client.zrevrangeByScore("z", 3.0, 2.0);

        client.rpush("n", "3", "1", "2");
        // Over 3, 1, 2, DESC with LIMIT 0 2 keeps the two largest, 3 and 2. The STORE form answers
        // the count of stored elements, 3, as a one-element list.
        Response<List<String>> sort = client.sort("n", new SortingParams().desc().limit(0, 2));
        Response<List<String>> stored = client.sort("n", "n:sorted");

        Response<Long> expire = client.expire("h", 100);
        Response<Long> ttl = client.ttl("h");
        Response<String> type = client.type("l");
        Response<Boolean> exists = client.exists("none");

        Map<String, String> many = new HashMap<String, String>();
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < 10; i++)
        {
            many.put("m" + i, "v" + i);
            keys.add("m" + i);
        }
        client.msetString(many);
        List<Response<String>> mget = client.mgetString(keys);
        // Queued commands have their Responses filled only here, so every get() below must come
        // after this call.
        client.sync();

        assertEquals(5L, (long) incr.get());
        assertEquals(2L, (long) append.get());
        assertEquals("50", get.get());
        assertEquals(hash, hgetAll.get());
        assertEquals(Arrays.asList("v2", null), hmget.get());
        assertEquals(3L, (long) linsert.get());
        assertEquals(Arrays.asList("a", "b", "c"), lrange.get());
        assertEquals(2L, (long) sadd.get());
        assertTrue(sismember.get());
        assertEquals(3.5, zincrby.get(), 0);
        List<String> elements = new ArrayList<String>();
        for (Tuple tuple : zrangeWithScores.get())
        {
            elements.add(tuple.getElement() + "=" + tuple.getScore());
        }
        assertEquals(Arrays.asList("m2=2.0", "m3=3.0", "m1=3.5"), elements);
        assertEquals(Arrays.asList("m3", "m2"), new ArrayList<String>(zrevrangeByScore.get()));
        assertEquals(Arrays.asList("3", "2"), sort.get());
        assertEquals(Arrays.asList("3"), stored.get());
        assertEquals(1L, (long) expire.get());
        // TTL counts down from the 100 seconds set by EXPIRE, so only the range is checked.
        assertTrue(ttl.get() > 0 && ttl.get() <= 100);
        assertEquals("list", type.get());
        assertFalse(exists.get());
        for (int i = 0; i < 10; i++)
        {
            assertEquals("v" + i, mget.get(i).get());
        }

        // each key is on its partition's Redis, and only there
        for (String key : Arrays.asList("s", "h", "l", "set", "z", "n", "m0", "m1", "m2",
                "m3", "m4", "m5", "m6", "m7", "m8", "m9"))
        {
            // With p being 0 or 1, redis[1 - p] is the other server.
            int p = pools.getHashFunc().hash(key);
            assertEquals(key, 1L, Hosts.redis(redis[p], "EXISTS", key).call());
            assertEquals(key, 0L, Hosts.redis(redis[1 - p], "EXISTS", key).call());
        }

        // Each of the ten keys exists once, so each DEL answers 1. syncAndClosePipeline fills
        // these Responses before it ends the pipeline.
        List<Response<Long>> del = client.delString(keys);
        client.syncAndClosePipeline();
        for (Response<Long> deleted : del)
        {
            assertEquals(1L, (long) deleted.get());
        }
        assertNoPipeline(client);

        // setClient after a close opens a new pipeline on the same pools, and s still holds "50"
        // from the first pipeline.
        client.setClient(pools);
        Response<String> again = client.get("s");
        client.sync();
        assertEquals("50", again.get());
        client.closePipeline();
        assertNoPipeline(client);
    }

    @Test
    public void aCloseThatFailsStillEndsThePipeline() throws Exception
    {
        int[] redis = {Hosts.startRedis(), Hosts.startRedis()};
        Hosts.register("failedclose", 0, redis[0]);
        String master = Hosts.register("failedclose", 1, redis[1]);
        final RedisClusterPools pools = new RedisClusterPools("failedclose", Hosts.zk(), 10000,
                2000);
        RedisClusterPoolClientPipelined client = new RedisClusterPoolClientPipelined();
        client.setClient(pools);
        // "a" is a key of partition 1, whose Redis is then gone: its sync fails
        client.set("a", "1");
        // The SET is only queued at this point, so stopping the server now makes the failure
        // surface inside syncAndClosePipeline rather than at set().
        Hosts.stopRedis(redis[1]);
        try
        {
            client.syncAndClosePipeline();
            fail();
        }
        catch (ClusterOpException e)
        {
            assertNoPipeline(client);
        }

        // partition 1's master changes: its connection can't go back to the new pool
        Hosts.startRedis(redis[1]);
        client.setClient(pools);
        // old is kept so the wait below can tell when pools has swapped partition 1's pool.
        final ClusterPool old = pools.getPool(1);
        // Registering redis[0] for partition 1 and then deleting redis[1]'s node moves partition
        // 1's master. awaitValue(false, ...) waits for getPool(1) to stop returning old.
        Hosts.register("failedclose", 1, redis[0]);
        Hosts.client().delete(master, -1);
        Hosts.awaitValue(false, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return pools.getPool(1) == old;
            }
        });
        try
        {
            // The partition 1 connection came from old, so the close throws, yet the pipeline
            // still ends.
            client.closePipeline();
            fail();
        }
        catch (ClusterOpException e)
        {
            assertNoPipeline(client);
        }
    }
}
