/*
 * Spreads Redis commands over a set of partitioned connection pools by keeping one pipelined
 * connection per partition and sending each command to the pipeline chosen by hashing its key.
 * setClient must run first: it borrows one connection from each pool, opens a pipeline on it, and
 * only then clears the guard that makes every command method throw. Each command method checks
 * that guard, maps its key to a partition index with the pools' hash function, queues the command
 * on that partition's pipeline and returns the Response without waiting for a reply. Multi-key
 * operations are split into single-key commands so that each key reaches its own partition. sync
 * flushes all pipelines and keeps the connections, while syncAndClosePipeline and closePipeline
 * hand every connection back and set the guard again, so setClient is needed before more commands
 * can be queued.
 */
package com.meltavex.cluster.client.redis;

import com.meltavex.ad.jedis.BinaryClient;
import com.meltavex.ad.jedis.Jedis;
import com.meltavex.ad.jedis.Pipeline;
import com.meltavex.ad.jedis.Queable;
import com.meltavex.ad.jedis.Response;
import com.meltavex.ad.jedis.SortingParams;
import com.meltavex.ad.jedis.Tuple;
import com.meltavex.cluster.ClusterException.ClusterOpException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Pipeline implemented in a partition way: one pipeline per partition,
 * each command is routed by the hash of its key.
 */
public class RedisClusterPoolClientPipelined extends Queable {

	/**
	 * One borrowed connection per partition, indexed like the pools. setClient fills each slot,
	 * and the two close methods null a slot once its connection has been handed back to its pool.
	 */
	private Jedis[] jedisList;
	/**
	 * Pipeline opened on the connection in the same slot of jedisList. Every command method
	 * indexes this array with the partition number from the hash function, so its length, partsLen
	 * and the pool count have to agree for routing to land on a real slot.
	 */
	private Pipeline[] pipelineList;
	/**
	 * Supplies both the per-partition pools and the hash function that maps a key to a partition
	 * index; it is set by setClient and read by every command and close method.
	 */
	private RedisClusterPools pools;
	/**
	 * Partition count read from the pools in setClient; it bounds every loop over the two arrays.
	 * It stays zero until setClient runs, so sync and the close methods then loop over nothing.
	 */
	private int partsLen;

	/**
	 * Guard checked by every command. It is true until setClient has opened all partitions, and
	 * true again after a close, even one that failed. While it is true, no command is queued.
	 */
	private boolean needGetResource = true;


	/**
	 * Takes no connections here, so the guard stays set and every command is rejected until
	 * setClient has run.
	 */
	public RedisClusterPoolClientPipelined() {
	}

	/**
	 * Borrows one connection per partition, in index order, and opens a pipeline on each. If
	 * partition i fails, the connections held in slots 0 to i-1 are handed back and a
	 * ClusterOpException is thrown with the failure as its cause, leaving the guard set. For
	 * example, with three pools and pool 2 failing, the connections from pools 0 and 1 go back
	 * before the throw.
	 */
	public void setClient(RedisClusterPools pools) throws ClusterOpException {
		this.pools = pools;
		// Fresh arrays sized to the partition count are built on each call, so slot i of both
		// arrays serves partition i from here on.
		partsLen = pools.getPoolsLen();

		jedisList = new Jedis[partsLen];
		pipelineList = new Pipeline[partsLen];

		// A key whose hash is p is later queued on the pipeline built here from pool p, so the
		// pool order from getPool decides where each key's commands are sent.
		for(int i = 0; i < partsLen; i++) {
			RedisClusterPool pool = null;
			try {
				pool = (RedisClusterPool) pools.getPool(i);

				if(jedisList[i] == null) {
					jedisList[i] = pool.getResource();
				}
				// The pipeline is bound to the connection in the same slot; every command queued
				// on pipelineList[i] travels over jedisList[i].
				pipelineList[i] = jedisList[i].pipelined();
			} catch(Exception e) {
				// give back the connections already taken from the earlier partitions
				try {
					// Only slots below i are handed back, since those are the ones filled by
					// earlier passes of the loop.
					for (int j = 0; j < i; j++) {
						((RedisClusterPool) pools.getPool(j)).returnResource(jedisList[j]);
					}
				} catch (Exception ee) {
					// When handing back fails as well, the same message is thrown with the setup
					// failure e as its cause, so the caller learns why setup failed rather than
					// why the cleanup failed.
					throw new ClusterOpException("Init pipline failed.", e);
				}
				throw new ClusterOpException("Init pipline failed.", e);
			}
		}

		// Cleared only after every partition has both a connection and a pipeline; any throw above
		// leaves the guard set, so every command keeps failing.
		needGetResource = false;
	}


	/**
	 * Flushes each partition's pipeline in index order, which is what fills the Responses handed
	 * out by the command methods. A failure on one partition does not stop the loop, so later
	 * partitions are still synced. Connections stay borrowed and the guard stays cleared, so more
	 * commands can be queued and synced again.
	 */
	public void sync() throws ClusterOpException {
		boolean hasException = false;
		Exception ex = null;
		for(int i = 0; i < partsLen; i++) {
			try {
				pipelineList[i].sync();
			} catch(Exception e) {
				hasException = true;
				ex = e;
			}
		}

		// Each catch overwrites ex, so the cause reported is the last failure: with partitions 0
		// and 2 failing, the exception carries the error from partition 2.
		if(hasException) {
			throw new ClusterOpException(ex);
		}
	}

	/**
	 * Syncs and then hands back each partition's connection within one pass, so partition i is
	 * flushed before its connection goes back to its pool. Both steps are tried for every
	 * partition even after a failure, and one ClusterOpException is thrown at the end.
	 */
	public void syncAndClosePipeline() throws ClusterOpException {
		boolean hasException = false;
		Exception ex = null;
		for(int i = 0; i < partsLen; i++) {
			try {
				pipelineList[i].sync();
			} catch(Exception e) {
				// Only the first exception is kept: with a sync failure on partition 0 and a
				// return failure on partition 1, the cause is the sync error from partition 0.
				if(!hasException) ex = e;
				hasException = true;
			}

			// The hand-back is tried even when this partition's sync just failed, so a sync error
			// does not keep the connection out of its pool.
			final RedisClusterPool pool = (RedisClusterPool) pools.getPool(i);
			try {
				pool.returnResource(jedisList[i]);
				// The slot is cleared only after a successful return; if returnResource throws,
				// the slot still holds that connection.
				jedisList[i] = null;
			} catch(Exception e) {
				if(!hasException) ex = e;
				hasException = true;
			}
		}

		// Set even when a sync or a return failed, since each connection's return was tried.
		needGetResource = true;
		if(hasException) {
			throw new ClusterOpException(ex);
		}
	}

	/**
	 * Hands every connection back to its pool without syncing first, so commands still queued are
	 * not flushed by this method and their Responses are not filled here; syncAndClosePipeline
	 * does both steps.
	 */
	public void closePipeline() throws ClusterOpException {
		boolean hasException = false;
		Exception ex = null;

		for(int i = 0; i < partsLen; i++) {
			try {
				final RedisClusterPool pool = (RedisClusterPool) pools.getPool(i);
				// Each partition is tried in turn; a failing return is recorded and the loop moves
				// on, and the last failure recorded becomes the cause of the exception thrown
				// after the loop.
				pool.returnResource(jedisList[i]);
				jedisList[i] = null;
			} catch(Exception e) {
				hasException = true;
				ex = e;
			}
		}

		// Set even when a return failed, since each connection's return was tried.
		needGetResource = true;
		if(hasException) {
			throw new ClusterOpException(ex);
		}
	}



	/**
	 * Rejects the call while the guard is set, maps key to a partition, then queues APPEND on that
	 * partition's pipeline. The returned Response is empty until that pipeline is synced; only
	 * failures raised while queuing are wrapped here.
	 */
	public Response<Long> append(String key, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		// The hash is computed outside the try, so an exception from the hash function reaches the
		// caller unwrapped, while an index outside pipelineList fails inside the try and comes
		// back as a ClusterOpException.
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].append(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array overload; routing goes through the byte[] form of hash, a separate overload from
	 * the String one used above.
	 */
	public Response<Long> append(byte[] key, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].append(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Only queues the decrement on the key's partition; the server applies it when that
	 * partition's pipeline is flushed, not when this method returns.
	 */
	public Response<Long> decr(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].decr(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Long> decr(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].decr(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * The amount is forwarded unchanged; only key takes part in choosing the partition.
	 */
	public Response<Long> decrBy(String key, long integer) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].decrBy(key, integer);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Long> decrBy(byte[] key, long integer) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].decrBy(key, integer);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Splits the keys into one DEL per key, because the keys may map to different partitions. For
	 * keys mapping to partitions 0, 2 and 0, ret gets Responses from pipelines 0, 2 and 0 in that
	 * order, so ret.get(i) answers keys[i] and each holds a single key's count rather than a
	 * total. If queuing fails part way, keys before the failure stay queued and the exception is
	 * thrown.
	 */
	public List<Response<Long>> del(String... keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		// Capacity equals the key count because exactly one Response is added per key; an empty
		// argument yields an empty list and queues nothing.
		List<Response<Long>> ret = new ArrayList<Response<Long>>(keys.length);
		for(String key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].del(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * List form of del for String keys, with the same one-command-per-key routing and the same
	 * argument-order result list.
	 */
	public List<Response<Long>> delString(List<String> keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<Long>> ret = new ArrayList<Response<Long>>(keys.size());
		for(String key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].del(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * Byte-array varargs form of del; each key is hashed with the byte[] overload and gets its own
	 * DEL and Response.
	 */
	public List<Response<Long>> del(
			byte[]... keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<Long>> ret = new ArrayList<Response<Long>>(keys.length);
		for(byte[] key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].del(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * List form of the byte-array del; the result list follows the order in which the list yields
	 * its keys.
	 */
	public List<Response<Long>> del(List<byte[]> keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<Long>> ret = new ArrayList<Response<Long>>(keys.size());
		for(byte[] key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].del(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * ECHO has no key, so the message itself is hashed to pick the partition that answers it.
	 */
	public Response<String> echo(String string) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(string);
		try {
			return pipelineList[p].echo(string);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array ECHO, routed by hashing the message bytes.
	 */
	public Response<String> echo(byte[] string) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(string);
		try {
			return pipelineList[p].echo(string);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * EXISTS is queued on the key's partition; the Boolean is readable once that pipeline has been
	 * synced.
	 */
	public Response<Boolean> exists(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].exists(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Boolean> exists(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].exists(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * seconds is forwarded unchanged; only key decides which partition applies the expiry.
	 */
	public Response<Long> expire(String key, int seconds) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].expire(key, seconds);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Long> expire(byte[] key, int seconds) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].expire(key, seconds);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * unixTime is forwarded as given; only key decides the partition.
	 */
	public Response<Long> expireAt(String key, long unixTime) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].expireAt(key, unixTime);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Long> expireAt(byte[] key, long unixTime) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].expireAt(key, unixTime);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * GET is queued on the key's partition. mget below builds on the same per-key GET for several
	 * keys.
	 */
	public Response<String> get(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].get(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array GET; the Response type is still String.
	 */
	public Response<String> get(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].get(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * getbit has only a String overload here, as do getrange, setbit and setrange below.
	 */
	public Response<Boolean> getbit(String key, long offset) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].getbit(key, offset);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Both offsets are forwarded unchanged; routing uses key alone.
	 */
	public Response<String> getrange(String key, long startOffset, long endOffset)
											throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].getrange(key, startOffset, endOffset);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * GETSET is queued on the key's partition; the Response holds the value it replaced once the
	 * pipeline has synced.
	 */
	public Response<String> getSet(String key, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].getSet(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<String> getSet(byte[] key, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].getSet(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * All fields travel with the key in one command to the key's partition. Fields are never
	 * hashed, so every field of a hash is sent to the same connection as its key.
	 */
	public Response<Long> hdel(String key, String... fields) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hdel(key, fields);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array varargs form of hdel; one HDEL carries every field.
	 */
	public Response<Long> hdel(byte[] key, byte[]... fields) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hdel(key, fields);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Set form of hdel; the whole set is passed along in one command to the key's partition.
	 */
	public Response<Long> hdel(String key, Set<String> fields) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hdel(key, fields);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array Set form of hdel, routed by key only.
	 */
	public Response<Long> hdel(byte[] key, Set<byte[]> fields) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hdel(key, fields);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}


	/**
	 * Field is passed along with the key; routing uses key only.
	 */
	public Response<Boolean> hexists(String key, String field) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hexists(key, field);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array hexists, routed by the key bytes.
	 */
	public Response<Boolean> hexists(byte[] key, byte[] field) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hexists(key, field);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * HGET goes to the key's partition; field is never hashed.
	 */
	public Response<String> hget(String key, String field) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hget(key, field);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<String> hget(byte[] key, byte[] field) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hget(key, field);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * One command fetches the whole hash from the key's partition; the Map is available once that
	 * partition has synced.
	 */
	public Response<Map<String, String>> hgetAll(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hgetAll(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array hgetAll; the Response still holds a String map.
	 */
	public Response<Map<String, String>> hgetAll(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hgetAll(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * The field increment is queued on the key's partition; value is forwarded unchanged.
	 */
	public Response<Long> hincrBy(String key, String field, long value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hincrBy(key, field, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Long> hincrBy(byte[] key, byte[] field, long value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hincrBy(key, field, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Field names of the hash at key, fetched from that key's partition in one command.
	 */
	public Response<Set<String>> hkeys(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hkeys(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Set<String>> hkeys(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hkeys(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * HLEN on the key's partition.
	 */
	public Response<Long> hlen(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hlen(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	public Response<Long> hlen(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hlen(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Unlike mget, this stays one command, because every field belongs to the single hash at key,
	 * and the one Response covers all requested fields.
	 */
	public Response<List<String>> hmget(String key, String... fields) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hmget(key, fields);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array hmget; one command, routed by key.
	 */
	public Response<List<String>> hmget(byte[] key, byte[]... fields) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hmget(key, fields);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * The whole map goes to the partition of key; map keys are field names and are not hashed, so
	 * a large map still lands on one connection.
	 */
	public Response<String> hmset(String key, Map<String, String> hash)
											throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hmset(key, hash);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}
	/**
	 * Byte-array hmset; the map is passed on as one command to the key's partition.
	 */
	public Response<String> hmset(byte[] key, Map<byte[], byte[]> hash)
											throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hmset(key, hash);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * HSET on the key's partition; field and value are forwarded unchanged.
	 */
	public Response<Long> hset(String key, String field, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hset(key, field, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array hset, routed by the key bytes.
	 */
	public Response<Long> hset(byte[] key, byte[] field, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hset(key, field, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * HSETNX on the key's partition; the Long answers whether the field was set once the pipeline
	 * has synced.
	 */
	public Response<Long> hsetnx(String key, String field, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hsetnx(key, field, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array hsetnx, routed by key.
	 */
	public Response<Long> hsetnx(byte[] key, byte[] field, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hsetnx(key, field, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Values of the hash at key, read from that key's partition.
	 */
	public Response<List<String>> hvals(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hvals(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array hvals; the Response still holds Strings.
	 */
	public Response<List<String>> hvals(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].hvals(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * INCR queued on the key's partition; the new value arrives with that pipeline's sync.
	 */
	public Response<Long> incr(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].incr(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array incr, routed by the key bytes.
	 */
	public Response<Long> incr(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].incr(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * The increment is forwarded unchanged; only key is hashed.
	 */
	public Response<Long> incrBy(String key, long integer) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].incrBy(key, integer);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array incrBy, routed by key.
	 */
	public Response<Long> incrBy(byte[] key, long integer) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].incrBy(key, integer);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * index is forwarded unchanged; routing uses key alone.
	 */
	public Response<String> lindex(String key, int index) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lindex(key, index);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array lindex; the element comes back as a String Response.
	 */
	public Response<String> lindex(byte[] key, int index) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lindex(key, index);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * where chooses BEFORE or AFTER pivot; pivot and value are forwarded unchanged, and only key
	 * decides the partition.
	 */
	public Response<Long> linsert(String key, BinaryClient.LIST_POSITION where,
		String pivot, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].linsert(key, where, pivot, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array linsert, routed by the key bytes.
	 */
	public Response<Long> linsert(byte[] key, BinaryClient.LIST_POSITION where, byte[] pivot,
						byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].linsert(key, where, pivot, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * LLEN on the key's partition.
	 */
	public Response<Long> llen(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].llen(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array llen, routed by key.
	 */
	public Response<Long> llen(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].llen(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * LPOP is queued, so the element leaves the list when the partition's pipeline is flushed, not
	 * when this method returns.
	 */
	public Response<String> lpop(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpop(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array lpop; the popped element is returned as a String Response.
	 */
	public Response<String> lpop(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpop(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * All values go in one command to the key's partition, unlike del and mget, which split their
	 * arguments by key.
	 */
	public Response<Long> lpush(String key, String... strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array varargs lpush; one command carries every value.
	 */
	public Response<Long> lpush(byte[] key, byte[]... strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * List form of lpush, forwarded as one command to the key's partition.
	 */
	public Response<Long> lpush(String key, List<String> strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}
	/**
	 * Byte-array List form of lpush, routed by key only.
	 */
	public Response<Long> lpush(byte[] key, List<byte[]> strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * LPUSHX on the key's partition with a single value.
	 */
	public Response<Long> lpushx(String key, String string) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpushx(key, string);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array lpushx, routed by the key bytes.
	 */
	public Response<Long> lpushx(byte[] key, byte[] bytes) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lpushx(key, bytes);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * start and end are forwarded unchanged; the slice is read from the key's partition.
	 */
	public Response<List<String>> lrange(String key, long start, long end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lrange(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array lrange; the elements come back as Strings.
	 */
	public Response<List<String>> lrange(byte[] key, long start, long end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lrange(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}


	/**
	 * count and value are forwarded unchanged; only key is hashed.
	 */
	public Response<Long> lrem(String key, long count, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lrem(key, count, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array lrem, routed by key.
	 */
	public Response<Long> lrem(byte[] key, long count, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lrem(key, count, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * LSET on the key's partition; index is forwarded as given.
	 */
	public Response<String> lset(String key, long index, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lset(key, index, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array lset, routed by the key bytes.
	 */
	public Response<String> lset(byte[] key, long index, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].lset(key, index, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * LTRIM on the key's partition; start and end are forwarded unchanged.
	 */
	public Response<String> ltrim(String key, long start, long end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].ltrim(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array ltrim, routed by key.
	 */
	public Response<String> ltrim(byte[] key, long start, long end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].ltrim(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}


	/**
	 * Emulates a multi-key GET by queuing one GET per key on that key's partition, since the keys
	 * can live on different connections. The list is in argument order, so ret.get(i) answers
	 * keys[i], and each entry is filled when its own partition is synced. A failure part way
	 * leaves the earlier GETs queued.
	 */
	public List<Response<String>> mget(String... keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<String>> ret = new ArrayList<Response<String>>(keys.length);
		for(String key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].get(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * List form of mget for String keys; same per-key routing and result order.
	 */
	public List<Response<String>> mgetString(List<String> keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<String>> ret = new ArrayList<Response<String>>(keys.size());
		for(String key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].get(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * Byte-array varargs mget; each key goes through the byte[] hash and gets its own GET.
	 */
	public List<Response<String>> mget(byte[]... keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<String>> ret = new ArrayList<Response<String>>(keys.length);
		for(byte[] key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].get(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * List form of the byte-array mget; the results follow the list's iteration order.
	 */
	public List<Response<String>> mget(List<byte[]> keys) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		List<Response<String>> ret = new ArrayList<Response<String>>(keys.size());
		for(byte[] key : keys) {
			int p = pools.getHashFunc().hash(key);
			try {
				ret.add(pipelineList[p].get(key));
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return ret;
	}

	/**
	 * Queues one SET per map entry on that entry key's partition, in the map's iteration order.
	 * The individual Responses are dropped and the literal OK is returned right after queuing, so
	 * the value only says that every SET was queued, not that the server accepted them.
	 */
	public String msetString(Map<String, String> keysvalues) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		for(Entry<String, String> kv : keysvalues.entrySet()) {
			int p = pools.getHashFunc().hash(kv.getKey());
			try {
				pipelineList[p].set(kv.getKey(), kv.getValue());
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		// Reached only when every entry was queued; an empty map also returns OK without touching
		// any pipeline.
		return "OK";
	}

	/**
	 * Byte-array form of msetString. byte[] keys use identity for equals and hashCode in a Map,
	 * but the map is only iterated here, so each entry is queued exactly once.
	 */
	public String mset(Map<byte[], byte[]> keysvalues) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		for(Entry<byte[], byte[]> kv : keysvalues.entrySet()) {
			int p = pools.getHashFunc().hash(kv.getKey());
			try {
				pipelineList[p].set(kv.getKey(), kv.getValue());
			} catch (Exception e) {
				throw new ClusterOpException(e);
			}
		}
		return "OK";
	}


	/**
	 * PERSIST on the key's partition.
	 */
	public Response<Long> persist(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].persist(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array persist, routed by key.
	 */
	public Response<Long> persist(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].persist(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * RPOP is queued; the element is removed when the partition's pipeline is flushed.
	 */
	public Response<String> rpop(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpop(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array rpop; the element comes back as a String Response.
	 */
	public Response<String> rpop(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpop(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * All values go in one RPUSH to the key's partition; values are not hashed.
	 */
	public Response<Long> rpush(String key, String... strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array varargs rpush, one command for all values.
	 */
	public Response<Long> rpush(byte[] key, byte[]... strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * List form of rpush, forwarded as one command.
	 */
	public Response<Long> rpush(String key, List<String> strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array List form of rpush, routed by key.
	 */
	public Response<Long> rpush(byte[] key, List<byte[]> strings) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpush(key, strings);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * RPUSHX with a single value on the key's partition.
	 */
	public Response<Long> rpushx(String key, String string) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpushx(key, string);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array rpushx, routed by the key bytes.
	 */
	public Response<Long> rpushx(byte[] key, byte[] string) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].rpushx(key, string);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Members are not hashed, so the whole set at key, with all its new members, stays on the
	 * key's partition.
	 */
	public Response<Long> sadd(String key, String... members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sadd(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array varargs sadd; one command for all members.
	 */
	public Response<Long> sadd(byte[] key, byte[]... members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sadd(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Set form of sadd, forwarded as one command to the key's partition.
	 */
	public Response<Long> sadd(String key, Set<String> members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sadd(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array Set form of sadd, routed by key.
	 */
	public Response<Long> sadd(byte[] key, Set<byte[]> members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sadd(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * SCARD on the key's partition.
	 */
	public Response<Long> scard(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].scard(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array scard, routed by key.
	 */
	public Response<Long> scard(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].scard(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * SET on the key's partition. The multi-key msetString and mset above queue this same command
	 * once per entry.
	 */
	public Response<String> set(String key, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].set(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array set, routed by the key bytes.
	 */
	public Response<String> set(byte[] key, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].set(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * offset and value are forwarded unchanged; only key is hashed.
	 */
	public Response<Boolean> setbit(String key, long offset, boolean value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].setbit(key, offset, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * seconds is forwarded unchanged; only key decides the partition.
	 */
	public Response<String> setex(String key, int seconds, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].setex(key, seconds, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array setex, routed by key.
	 */
	public Response<String> setex(byte[] key, int seconds, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].setex(key, seconds, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * SETNX on the key's partition; the Long tells, after sync, whether the key was set.
	 */
	public Response<Long> setnx(String key, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].setnx(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array setnx, routed by the key bytes.
	 */
	public Response<Long> setnx(byte[] key, byte[] value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].setnx(key, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * offset and value are forwarded unchanged; routing uses key alone.
	 */
	public Response<Long> setrange(String key, long offset, String value) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].setrange(key, offset, value);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}


	/**
	 * member is passed along; the check runs on the key's partition.
	 */
	public Response<Boolean> sismember(String key, String member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sismember(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array sismember, routed by key.
	 */
	public Response<Boolean> sismember(byte[] key, byte[] member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sismember(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * All members of the set at key, read from that key's partition.
	 */
	public Response<Set<String>> smembers(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].smembers(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array smembers; the members come back as Strings.
	 */
	public Response<Set<String>> smembers(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].smembers(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * SORT on the key's partition with no extra parameters.
	 */
	public Response<List<String>> sort(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array sort, routed by key.
	 */
	public Response<List<String>> sort(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * sortingParameters is forwarded unchanged; only key is hashed.
	 */
	public Response<List<String>> sort(String key,
												SortingParams sortingParameters)throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key, sortingParameters);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array sort with parameters, routed by key.
	 */
	public Response<List<String>> sort(byte[] key,
												SortingParams sortingParameters)throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key, sortingParameters);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Only key is hashed; dstkey is sent over the same connection as key, whatever partition
	 * dstkey itself would map to.
	 */
	public Response<List<String>> sort(String key,
									   SortingParams sortingParameters, String dstkey) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key, sortingParameters, dstkey);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array sort with a destination; as above, dstkey plays no part in routing.
	 */
	public Response<List<String>> sort(byte[] key,
									   SortingParams sortingParameters, byte[] dstkey) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key, sortingParameters, dstkey);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Destination form without parameters; routing again uses key only, and dstkey travels on
	 * key's connection.
	 */
	public Response<List<String>> sort(String key, String dstkey) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key, dstkey);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array destination form, routed by key.
	 */
	public Response<List<String>> sort(byte[] key, byte[] dstkey) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].sort(key, dstkey);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * SPOP is queued; the member is removed when the key's partition is synced.
	 */
	public Response<String> spop(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].spop(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array spop; the member comes back as a String Response.
	 */
	public Response<String> spop(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].spop(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * SRANDMEMBER on the key's partition.
	 */
	public Response<String> srandmember(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].srandmember(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array srandmember, routed by key.
	 */
	public Response<String> srandmember(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].srandmember(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * All members go in one SREM to the key's partition.
	 */
	public Response<Long> srem(String key, String... members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].srem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array varargs srem, one command.
	 */
	public Response<Long> srem(byte[] key, byte[]... members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].srem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Set form of srem, forwarded as one command.
	 */
	public Response<Long> srem(String key, Set<String> members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].srem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array Set form of srem, routed by key.
	 */
	public Response<Long> srem(byte[] key, Set<byte[]> members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].srem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * STRLEN on the key's partition.
	 */
	public Response<Long> strlen(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].strlen(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array strlen, routed by key.
	 */
	public Response<Long> strlen(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].strlen(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * start and end are forwarded unchanged; routing uses key alone.
	 */
	public Response<String> substr(String key, int start, int end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].substr(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array substr, routed by the key bytes.
	 */
	public Response<String> substr(byte[] key, int start, int end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].substr(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * TTL on the key's partition.
	 */
	public Response<Long> ttl(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].ttl(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array ttl, routed by key.
	 */
	public Response<Long> ttl(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].ttl(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * TYPE on the key's partition.
	 */
	public Response<String> type(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].type(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array type; the answer is a String Response.
	 */
	public Response<String> type(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].type(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * score and member are forwarded unchanged; the sorted set lives on key's partition.
	 */
	public Response<Long> zadd(String key, double score, String member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zadd(key, score, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zadd, routed by key.
	 */
	public Response<Long> zadd(byte[] key, double score, byte[] member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zadd(key, score, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Map keys are members and values are scores; the whole map goes to the key's partition in one
	 * command.
	 */
	public Response<Long> zadd(String key, Map<String, Double> member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zadd(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array map form of zadd, routed by key.
	 */
	public Response<Long> zadd(byte[] key, Map<byte[], Double> member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zadd(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * ZCARD on the key's partition.
	 */
	public Response<Long> zcard(String key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zcard(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zcard, routed by key.
	 */
	public Response<Long> zcard(byte[] key) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zcard(key);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * min and max are forwarded unchanged; only key is hashed.
	 */
	public Response<Long> zcount(String key, double min, double max) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zcount(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zcount, routed by key.
	 */
	public Response<Long> zcount(byte[] key, double min, double max) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zcount(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * The score delta is queued on the key's partition; the new score arrives as a Double after
	 * sync.
	 */
	public Response<Double> zincrby(String key, double score, String member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zincrby(key, score, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zincrby, routed by the key bytes.
	 */
	public Response<Double> zincrby(byte[] key, double score, byte[] member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zincrby(key, score, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Rank range read from the key's partition; start and end are forwarded unchanged.
	 */
	public Response<Set<String>> zrange(String key, int start, int end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrange(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrange; members come back as Strings.
	 */
	public Response<Set<String>> zrange(byte[] key, int start, int end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrange(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}



	/**
	 * Score bounds as doubles, forwarded unchanged; routing uses key alone.
	 */
	public Response<Set<String>> zrangeByScore(String key, double min,
		double max) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScore(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrangeByScore with double bounds, routed by key.
	 */
	public Response<Set<String>> zrangeByScore(byte[] key, double min, double max)
		throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScore(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * min and max are passed as strings and are not parsed here, so their form is left to the
	 * server.
	 */
	public Response<Set<String>> zrangeByScore(String key, String min,
												String max) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScore(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array bounds, forwarded without parsing; routed by key.
	 */
	public Response<Set<String>> zrangeByScore(byte[] key, byte[] min, byte[] max)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScore(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * offset and count limit the result and are forwarded unchanged.
	 */
	public Response<Set<String>> zrangeByScore(String key, double min,
		double max, int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScore(key, min, max, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array form with a limit, routed by key.
	 */
	public Response<Set<String>> zrangeByScore(byte[] key, double min, double max,
		int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScore(key, min, max, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Like zrangeByScore, but each result is a Tuple that carries its score.
	 */
	public Response<Set<Tuple>> zrangeByScoreWithScores(String key, double min,
		double max) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScoreWithScores(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrangeByScoreWithScores, routed by key.
	 */
	public Response<Set<Tuple>> zrangeByScoreWithScores(byte[] key, double min,
			double max) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScoreWithScores(key, min, max);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Scored results with offset and count, forwarded unchanged.
	 */
	public Response<Set<Tuple>> zrangeByScoreWithScores(String key, double min,
									double max, int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScoreWithScores(key, min, max, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array scored form with a limit, routed by key.
	 */
	public Response<Set<Tuple>> zrangeByScoreWithScores(byte[] key, double min,
			double max, int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeByScoreWithScores(key, min, max, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}


	/**
	 * The argument order is max then min, the reverse of zrangeByScore, and it is forwarded in
	 * that order.
	 */
	public Response<Set<String>> zrevrangeByScore(String key, double max,
													double min) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScore(key, max, min);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrevrangeByScore with double bounds, routed by key.
	 */
	public Response<Set<String>> zrevrangeByScore(byte[] key, double max,
													double min) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScore(key, max, min);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * String bounds, max first, passed through unparsed.
	 */
	public Response<Set<String>> zrevrangeByScore(String key, String max,
								 String min) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScore(key, max, min);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array bounds, max first, routed by key.
	 */
	public Response<Set<String>> zrevrangeByScore(byte[] key, byte[] max, byte[] min)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScore(key, max, min);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Reverse score range with offset and count, all forwarded unchanged.
	 */
	public Response<Set<String>> zrevrangeByScore(String key, double max,
		double min, int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScore(key, max, min, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array reverse range with a limit, routed by key.
	 */
	public Response<Set<String>> zrevrangeByScore(byte[] key, double max, double min,
		int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScore(key, max, min, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Reverse score range whose results carry their scores as Tuples.
	 */
	public Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, double max,
		double min) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScoreWithScores(key, max, min);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array reverse scored range, routed by key.
	 */
	public Response<Set<Tuple>> zrevrangeByScoreWithScores(byte[] key, double max,
			double min) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScoreWithScores(key, max, min);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Reverse scored range with offset and count.
	 */
	public Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, double max,
								double min, int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScoreWithScores(key, max, min, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array reverse scored range with a limit, routed by key.
	 */
	public Response<Set<Tuple>> zrevrangeByScoreWithScores(byte[] key, double max,
			double min, int offset, int count) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeByScoreWithScores(key, max, min, offset, count);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Rank range whose results are Tuples carrying scores; start and end are forwarded unchanged.
	 */
	public Response<Set<Tuple>> zrangeWithScores(String key,
												int start, int end) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeWithScores(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrangeWithScores, routed by key.
	 */
	public Response<Set<Tuple>> zrangeWithScores(byte[] key, int start, int end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrangeWithScores(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * ZRANK on the key's partition; member is not hashed.
	 */
	public Response<Long> zrank(String key, String member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrank(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrank, routed by key.
	 */
	public Response<Long> zrank(byte[] key, byte[] member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrank(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * All members go in one ZREM to the key's partition.
	 */
	public Response<Long> zrem(String key, String... members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array varargs zrem, one command.
	 */
	public Response<Long> zrem(byte[] key, byte[]... members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Set form of zrem, forwarded as one command.
	 */
	public Response<Long> zrem(String key, Set<String> members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array Set form of zrem, routed by key.
	 */
	public Response<Long> zrem(byte[] key, Set<byte[]> members) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrem(key, members);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Rank bounds are forwarded unchanged; the removal happens when the key's partition is synced.
	 */
	public Response<Long> zremrangeByRank(String key, int start, int end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zremrangeByRank(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zremrangeByRank, routed by key.
	 */
	public Response<Long> zremrangeByRank(byte[] key, int start, int end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zremrangeByRank(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Score bounds named start and end are forwarded unchanged as the min and max of the removal.
	 */
	public Response<Long> zremrangeByScore(String key, double start, double end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zremrangeByScore(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zremrangeByScore, routed by key.
	 */
	public Response<Long> zremrangeByScore(byte[] key, double start, double end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zremrangeByScore(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Reverse rank range read from the key's partition.
	 */
	public Response<Set<String>> zrevrange(String key, int start, int end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrange(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrevrange; members come back as Strings.
	 */
	public Response<Set<String>> zrevrange(byte[] key, int start, int end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrange(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Reverse rank range whose results carry scores as Tuples.
	 */
	public Response<Set<Tuple>> zrevrangeWithScores(
			String key, int start, int end)
			throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeWithScores(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrevrangeWithScores, routed by key.
	 */
	public Response<Set<Tuple>> zrevrangeWithScores(byte[] key, int start, int end)
				throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrangeWithScores(key, start, end);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * ZREVRANK on the key's partition; member is passed along unhashed.
	 */
	public Response<Long> zrevrank(String key, String member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrank(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zrevrank, routed by key.
	 */
	public Response<Long> zrevrank(byte[] key, byte[] member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zrevrank(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * ZSCORE on the key's partition; the Double is readable once that pipeline has synced.
	 */
	public Response<Double> zscore(String key, String member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zscore(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}

	/**
	 * Byte-array zscore, routed by the key bytes, like every byte[] overload in this class.
	 */
	public Response<Double> zscore(byte[] key, byte[] member) throws ClusterOpException {
		if(needGetResource) {
			throw new ClusterOpException("No available pipeline connection");
		}
		int p = pools.getHashFunc().hash(key);
		try {
			return pipelineList[p].zscore(key, member);
		} catch (Exception e) {
			throw new ClusterOpException(e);
		}
	}



}
