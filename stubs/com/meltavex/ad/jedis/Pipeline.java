/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

import com.meltavex.ad.jedis.exceptions.JedisException;

import static redis.clients.jedis.BuilderFactory.BOOLEAN;
import static redis.clients.jedis.BuilderFactory.DOUBLE;
import static redis.clients.jedis.BuilderFactory.LONG;
import static redis.clients.jedis.BuilderFactory.STRING;
import static redis.clients.jedis.BuilderFactory.STRING_LIST;
import static redis.clients.jedis.BuilderFactory.STRING_MAP;
import static redis.clients.jedis.BuilderFactory.TUPLE_LIST;
import static redis.clients.jedis.Protocol.Command.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Builder;
import redis.clients.jedis.Protocol.Command;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Commands queued on one connection; their Responses are filled by sync().
 */
public class Pipeline extends Queable {
	/* sets keep the order Redis gives */
	private static final Builder<Set<String>> ORDERED_SET = new Builder<Set<String>>() {
		public Set<String> build(Object data) {
			List<String> list = STRING_LIST.build(data);
			return list == null ? null : new LinkedHashSet<String>(list);
		}
	};

	private static final Builder<Set<Tuple>> TUPLES = new Builder<Set<Tuple>>() {
		public Set<Tuple> build(Object data) {
			Set<Tuple> tuples = new LinkedHashSet<Tuple>();
			for (redis.clients.jedis.resps.Tuple t : TUPLE_LIST.build(data)) {
				tuples.add(new Tuple(t.getElement(), t.getScore()));
			}
			return tuples;
		}
	};

	/* SORT ... STORE answers the count of stored elements */
	private static final Builder<List<String>> STORED_COUNT = new Builder<List<String>>() {
		public List<String> build(Object data) {
			return Collections.singletonList(String.valueOf(LONG.build(data)));
		}
	};

	private final redis.clients.jedis.Pipeline pipeline;

	Pipeline(redis.clients.jedis.Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public void sync() {
		try {
			pipeline.sync();
		} catch (redis.clients.jedis.exceptions.JedisException e) {
			throw new JedisException(e.getMessage(), e);
		}
	}

	private <T> Response<T> send(Builder<T> builder, Command command, Object... args) {
		List<byte[]> raw = new ArrayList<byte[]>();
		for (Object arg : args) {
			addArg(raw, arg);
		}
		return new Response<T>(pipeline.sendCommand(command, raw.toArray(new byte[raw.size()][])), builder);
	}

	/* arrays and collections give one argument an element, maps one a key and one a value */
	private static void addArg(List<byte[]> raw, Object arg) {
		if (arg instanceof byte[]) {
			raw.add((byte[]) arg);
		} else if (arg instanceof Object[]) {
			for (Object o : (Object[]) arg) {
				addArg(raw, o);
			}
		} else if (arg instanceof Collection) {
			for (Object o : (Collection<?>) arg) {
				addArg(raw, o);
			}
		} else if (arg instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) arg).entrySet()) {
				addArg(raw, e.getKey());
				addArg(raw, e.getValue());
			}
		} else {
			raw.add(SafeEncoder.encode(String.valueOf(arg)));
		}
	}

	/* ZADD takes the score before its member */
	private static List<Object> scoresFirst(Map<?, Double> members) {
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<?, Double> e : members.entrySet()) {
			args.add(e.getValue());
			args.add(e.getKey());
		}
		return args;
	}

	public Response<Long> append(String key, String value) {
		return send(LONG, APPEND, key, value);
	}

	public Response<Long> append(byte[] key, byte[] value) {
		return send(LONG, APPEND, key, value);
	}

	public Response<Long> decr(String key) {
		return send(LONG, DECR, key);
	}

	public Response<Long> decr(byte[] key) {
		return send(LONG, DECR, key);
	}

	public Response<Long> decrBy(String key, long integer) {
		return send(LONG, DECRBY, key, integer);
	}

	public Response<Long> decrBy(byte[] key, long integer) {
		return send(LONG, DECRBY, key, integer);
	}

	public Response<String> echo(String string) {
		return send(STRING, ECHO, string);
	}

	public Response<String> echo(byte[] string) {
		return send(STRING, ECHO, string);
	}

	public Response<Boolean> exists(String key) {
		return send(BOOLEAN, EXISTS, key);
	}

	public Response<Boolean> exists(byte[] key) {
		return send(BOOLEAN, EXISTS, key);
	}

	public Response<Long> expire(String key, int seconds) {
		return send(LONG, EXPIRE, key, seconds);
	}

	public Response<Long> expire(byte[] key, int seconds) {
		return send(LONG, EXPIRE, key, seconds);
	}

	public Response<Long> expireAt(String key, long unixTime) {
		return send(LONG, EXPIREAT, key, unixTime);
	}

	public Response<Long> expireAt(byte[] key, long unixTime) {
		return send(LONG, EXPIREAT, key, unixTime);
	}

	public Response<String> get(String key) {
		return send(STRING, GET, key);
	}

	public Response<String> get(byte[] key) {
		return send(STRING, GET, key);
	}

	public Response<Boolean> getbit(String key, long offset) {
		return send(BOOLEAN, GETBIT, key, offset);
	}

	public Response<String> getrange(String key, long startOffset, long endOffset) {
		return send(STRING, GETRANGE, key, startOffset, endOffset);
	}

	public Response<String> getSet(String key, String value) {
		return send(STRING, GETSET, key, value);
	}

	public Response<String> getSet(byte[] key, byte[] value) {
		return send(STRING, GETSET, key, value);
	}

	public Response<Long> hdel(String key, String... fields) {
		return send(LONG, HDEL, key, fields);
	}

	public Response<Long> hdel(byte[] key, byte[]... fields) {
		return send(LONG, HDEL, key, fields);
	}

	public Response<Long> hdel(String key, Set<String> fields) {
		return send(LONG, HDEL, key, fields);
	}

	public Response<Long> hdel(byte[] key, Set<byte[]> fields) {
		return send(LONG, HDEL, key, fields);
	}

	public Response<Boolean> hexists(String key, String field) {
		return send(BOOLEAN, HEXISTS, key, field);
	}

	public Response<Boolean> hexists(byte[] key, byte[] field) {
		return send(BOOLEAN, HEXISTS, key, field);
	}

	public Response<String> hget(String key, String field) {
		return send(STRING, HGET, key, field);
	}

	public Response<String> hget(byte[] key, byte[] field) {
		return send(STRING, HGET, key, field);
	}

	public Response<Map<String, String>> hgetAll(String key) {
		return send(STRING_MAP, HGETALL, key);
	}

	public Response<Map<String, String>> hgetAll(byte[] key) {
		return send(STRING_MAP, HGETALL, key);
	}

	public Response<Long> hincrBy(String key, String field, long value) {
		return send(LONG, HINCRBY, key, field, value);
	}

	public Response<Long> hincrBy(byte[] key, byte[] field, long value) {
		return send(LONG, HINCRBY, key, field, value);
	}

	public Response<Set<String>> hkeys(String key) {
		return send(ORDERED_SET, HKEYS, key);
	}

	public Response<Set<String>> hkeys(byte[] key) {
		return send(ORDERED_SET, HKEYS, key);
	}

	public Response<Long> hlen(String key) {
		return send(LONG, HLEN, key);
	}

	public Response<Long> hlen(byte[] key) {
		return send(LONG, HLEN, key);
	}

	public Response<List<String>> hmget(String key, String... fields) {
		return send(STRING_LIST, HMGET, key, fields);
	}

	public Response<List<String>> hmget(byte[] key, byte[]... fields) {
		return send(STRING_LIST, HMGET, key, fields);
	}

	public Response<String> hmset(String key, Map<String, String> hash) {
		return send(STRING, HMSET, key, hash);
	}

	public Response<String> hmset(byte[] key, Map<byte[], byte[]> hash) {
		return send(STRING, HMSET, key, hash);
	}

	public Response<Long> hset(String key, String field, String value) {
		return send(LONG, HSET, key, field, value);
	}

	public Response<Long> hset(byte[] key, byte[] field, byte[] value) {
		return send(LONG, HSET, key, field, value);
	}

	public Response<Long> hsetnx(String key, String field, String value) {
		return send(LONG, HSETNX, key, field, value);
	}

	public Response<Long> hsetnx(byte[] key, byte[] field, byte[] value) {
		return send(LONG, HSETNX, key, field, value);
	}

	public Response<List<String>> hvals(String key) {
		return send(STRING_LIST, HVALS, key);
	}

	public Response<List<String>> hvals(byte[] key) {
		return send(STRING_LIST, HVALS, key);
	}

	public Response<Long> incr(String key) {
		return send(LONG, INCR, key);
	}

	public Response<Long> incr(byte[] key) {
		return send(LONG, INCR, key);
	}

	public Response<Long> incrBy(String key, long integer) {
		return send(LONG, INCRBY, key, integer);
	}

	public Response<Long> incrBy(byte[] key, long integer) {
		return send(LONG, INCRBY, key, integer);
	}

	public Response<String> lindex(String key, int index) {
		return send(STRING, LINDEX, key, index);
	}

	public Response<String> lindex(byte[] key, int index) {
		return send(STRING, LINDEX, key, index);
	}

	public Response<Long> linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		return send(LONG, LINSERT, key, where, pivot, value);
	}

	public Response<Long> linsert(byte[] key, BinaryClient.LIST_POSITION where, byte[] pivot, byte[] value) {
		return send(LONG, LINSERT, key, where, pivot, value);
	}

	public Response<Long> llen(String key) {
		return send(LONG, LLEN, key);
	}

	public Response<Long> llen(byte[] key) {
		return send(LONG, LLEN, key);
	}

	public Response<String> lpop(String key) {
		return send(STRING, LPOP, key);
	}

	public Response<String> lpop(byte[] key) {
		return send(STRING, LPOP, key);
	}

	public Response<Long> lpush(String key, String... strings) {
		return send(LONG, LPUSH, key, strings);
	}

	public Response<Long> lpush(byte[] key, byte[]... strings) {
		return send(LONG, LPUSH, key, strings);
	}

	public Response<Long> lpush(String key, List<String> strings) {
		return send(LONG, LPUSH, key, strings);
	}

	public Response<Long> lpush(byte[] key, List<byte[]> strings) {
		return send(LONG, LPUSH, key, strings);
	}

	public Response<Long> lpushx(String key, String string) {
		return send(LONG, LPUSHX, key, string);
	}

	public Response<Long> lpushx(byte[] key, byte[] bytes) {
		return send(LONG, LPUSHX, key, bytes);
	}

	public Response<List<String>> lrange(String key, long start, long end) {
		return send(STRING_LIST, LRANGE, key, start, end);
	}

	public Response<List<String>> lrange(byte[] key, long start, long end) {
		return send(STRING_LIST, LRANGE, key, start, end);
	}

	public Response<Long> lrem(String key, long count, String value) {
		return send(LONG, LREM, key, count, value);
	}

	public Response<Long> lrem(byte[] key, long count, byte[] value) {
		return send(LONG, LREM, key, count, value);
	}

	public Response<String> lset(String key, long index, String value) {
		return send(STRING, LSET, key, index, value);
	}

	public Response<String> lset(byte[] key, long index, byte[] value) {
		return send(STRING, LSET, key, index, value);
	}

	public Response<String> ltrim(String key, long start, long end) {
		return send(STRING, LTRIM, key, start, end);
	}

	public Response<String> ltrim(byte[] key, long start, long end) {
		return send(STRING, LTRIM, key, start, end);
	}

	public Response<Long> persist(String key) {
		return send(LONG, PERSIST, key);
	}

	public Response<Long> persist(byte[] key) {
		return send(LONG, PERSIST, key);
	}

	public Response<String> rpop(String key) {
		return send(STRING, RPOP, key);
	}

	public Response<String> rpop(byte[] key) {
		return send(STRING, RPOP, key);
	}

	public Response<Long> rpush(String key, String... strings) {
		return send(LONG, RPUSH, key, strings);
	}

	public Response<Long> rpush(byte[] key, byte[]... strings) {
		return send(LONG, RPUSH, key, strings);
	}

	public Response<Long> rpush(String key, List<String> strings) {
		return send(LONG, RPUSH, key, strings);
	}

	public Response<Long> rpush(byte[] key, List<byte[]> strings) {
		return send(LONG, RPUSH, key, strings);
	}

	public Response<Long> rpushx(String key, String string) {
		return send(LONG, RPUSHX, key, string);
	}

	public Response<Long> rpushx(byte[] key, byte[] string) {
		return send(LONG, RPUSHX, key, string);
	}

	public Response<Long> sadd(String key, String... members) {
		return send(LONG, SADD, key, members);
	}

	public Response<Long> sadd(byte[] key, byte[]... members) {
		return send(LONG, SADD, key, members);
	}

	public Response<Long> sadd(String key, Set<String> members) {
		return send(LONG, SADD, key, members);
	}

	public Response<Long> sadd(byte[] key, Set<byte[]> members) {
		return send(LONG, SADD, key, members);
	}

	public Response<Long> scard(String key) {
		return send(LONG, SCARD, key);
	}

	public Response<Long> scard(byte[] key) {
		return send(LONG, SCARD, key);
	}

	public Response<String> set(String key, String value) {
		return send(STRING, SET, key, value);
	}

	public Response<String> set(byte[] key, byte[] value) {
		return send(STRING, SET, key, value);
	}

	public Response<Boolean> setbit(String key, long offset, boolean value) {
		return send(BOOLEAN, SETBIT, key, offset, value ? 1 : 0);
	}

	public Response<String> setex(String key, int seconds, String value) {
		return send(STRING, SETEX, key, seconds, value);
	}

	public Response<String> setex(byte[] key, int seconds, byte[] value) {
		return send(STRING, SETEX, key, seconds, value);
	}

	public Response<Long> setnx(String key, String value) {
		return send(LONG, SETNX, key, value);
	}

	public Response<Long> setnx(byte[] key, byte[] value) {
		return send(LONG, SETNX, key, value);
	}

	public Response<Long> setrange(String key, long offset, String value) {
		return send(LONG, SETRANGE, key, offset, value);
	}

	public Response<Boolean> sismember(String key, String member) {
		return send(BOOLEAN, SISMEMBER, key, member);
	}

	public Response<Boolean> sismember(byte[] key, byte[] member) {
		return send(BOOLEAN, SISMEMBER, key, member);
	}

	public Response<Set<String>> smembers(String key) {
		return send(ORDERED_SET, SMEMBERS, key);
	}

	public Response<Set<String>> smembers(byte[] key) {
		return send(ORDERED_SET, SMEMBERS, key);
	}

	public Response<List<String>> sort(String key) {
		return send(STRING_LIST, SORT, key);
	}

	public Response<List<String>> sort(byte[] key) {
		return send(STRING_LIST, SORT, key);
	}

	public Response<List<String>> sort(String key, SortingParams sortingParameters) {
		return send(STRING_LIST, SORT, key, sortingParameters.params);
	}

	public Response<List<String>> sort(byte[] key, SortingParams sortingParameters) {
		return send(STRING_LIST, SORT, key, sortingParameters.params);
	}

	public Response<List<String>> sort(String key, SortingParams sortingParameters, String dstkey) {
		return send(STORED_COUNT, SORT, key, sortingParameters.params, "STORE", dstkey);
	}

	public Response<List<String>> sort(byte[] key, SortingParams sortingParameters, byte[] dstkey) {
		return send(STORED_COUNT, SORT, key, sortingParameters.params, "STORE", dstkey);
	}

	public Response<List<String>> sort(String key, String dstkey) {
		return send(STORED_COUNT, SORT, key, "STORE", dstkey);
	}

	public Response<List<String>> sort(byte[] key, byte[] dstkey) {
		return send(STORED_COUNT, SORT, key, "STORE", dstkey);
	}

	public Response<String> spop(String key) {
		return send(STRING, SPOP, key);
	}

	public Response<String> spop(byte[] key) {
		return send(STRING, SPOP, key);
	}

	public Response<String> srandmember(String key) {
		return send(STRING, SRANDMEMBER, key);
	}

	public Response<String> srandmember(byte[] key) {
		return send(STRING, SRANDMEMBER, key);
	}

	public Response<Long> srem(String key, String... members) {
		return send(LONG, SREM, key, members);
	}

	public Response<Long> srem(byte[] key, byte[]... members) {
		return send(LONG, SREM, key, members);
	}

	public Response<Long> srem(String key, Set<String> members) {
		return send(LONG, SREM, key, members);
	}

	public Response<Long> srem(byte[] key, Set<byte[]> members) {
		return send(LONG, SREM, key, members);
	}

	public Response<Long> strlen(String key) {
		return send(LONG, STRLEN, key);
	}

	public Response<Long> strlen(byte[] key) {
		return send(LONG, STRLEN, key);
	}

	public Response<String> substr(String key, int start, int end) {
		return send(STRING, SUBSTR, key, start, end);
	}

	public Response<String> substr(byte[] key, int start, int end) {
		return send(STRING, SUBSTR, key, start, end);
	}

	public Response<Long> ttl(String key) {
		return send(LONG, TTL, key);
	}

	public Response<Long> ttl(byte[] key) {
		return send(LONG, TTL, key);
	}

	public Response<String> type(String key) {
		return send(STRING, TYPE, key);
	}

	public Response<String> type(byte[] key) {
		return send(STRING, TYPE, key);
	}

	public Response<Long> zadd(String key, double score, String member) {
		return send(LONG, ZADD, key, score, member);
	}

	public Response<Long> zadd(byte[] key, double score, byte[] member) {
		return send(LONG, ZADD, key, score, member);
	}

	public Response<Long> zadd(String key, Map<String, Double> member) {
		return send(LONG, ZADD, key, scoresFirst(member));
	}

	public Response<Long> zadd(byte[] key, Map<byte[], Double> member) {
		return send(LONG, ZADD, key, scoresFirst(member));
	}

	public Response<Long> zcard(String key) {
		return send(LONG, ZCARD, key);
	}

	public Response<Long> zcard(byte[] key) {
		return send(LONG, ZCARD, key);
	}

	public Response<Long> zcount(String key, double min, double max) {
		return send(LONG, ZCOUNT, key, min, max);
	}

	public Response<Long> zcount(byte[] key, double min, double max) {
		return send(LONG, ZCOUNT, key, min, max);
	}

	public Response<Double> zincrby(String key, double score, String member) {
		return send(DOUBLE, ZINCRBY, key, score, member);
	}

	public Response<Double> zincrby(byte[] key, double score, byte[] member) {
		return send(DOUBLE, ZINCRBY, key, score, member);
	}

	public Response<Set<String>> zrange(String key, int start, int end) {
		return send(ORDERED_SET, ZRANGE, key, start, end);
	}

	public Response<Set<String>> zrange(byte[] key, int start, int end) {
		return send(ORDERED_SET, ZRANGE, key, start, end);
	}

	public Response<Set<String>> zrangeByScore(String key, double min, double max) {
		return send(ORDERED_SET, ZRANGEBYSCORE, key, min, max);
	}

	public Response<Set<String>> zrangeByScore(byte[] key, double min, double max) {
		return send(ORDERED_SET, ZRANGEBYSCORE, key, min, max);
	}

	public Response<Set<String>> zrangeByScore(String key, String min, String max) {
		return send(ORDERED_SET, ZRANGEBYSCORE, key, min, max);
	}

	public Response<Set<String>> zrangeByScore(byte[] key, byte[] min, byte[] max) {
		return send(ORDERED_SET, ZRANGEBYSCORE, key, min, max);
	}

	public Response<Set<String>> zrangeByScore(String key, double min, double max, int offset, int count) {
		return send(ORDERED_SET, ZRANGEBYSCORE, key, min, max, "LIMIT", offset, count);
	}

	public Response<Set<String>> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
		return send(ORDERED_SET, ZRANGEBYSCORE, key, min, max, "LIMIT", offset, count);
	}

	public Response<Set<Tuple>> zrangeByScoreWithScores(String key, double min, double max) {
		return send(TUPLES, ZRANGEBYSCORE, key, min, max, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrangeByScoreWithScores(byte[] key, double min, double max) {
		return send(TUPLES, ZRANGEBYSCORE, key, min, max, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrangeByScoreWithScores(String key, double min, double max, int offset, int count) {
		return send(TUPLES, ZRANGEBYSCORE, key, min, max, "LIMIT", offset, count, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
		return send(TUPLES, ZRANGEBYSCORE, key, min, max, "LIMIT", offset, count, "WITHSCORES");
	}

	public Response<Set<String>> zrevrangeByScore(String key, double max, double min) {
		return send(ORDERED_SET, ZREVRANGEBYSCORE, key, max, min);
	}

	public Response<Set<String>> zrevrangeByScore(byte[] key, double max, double min) {
		return send(ORDERED_SET, ZREVRANGEBYSCORE, key, max, min);
	}

	public Response<Set<String>> zrevrangeByScore(String key, String max, String min) {
		return send(ORDERED_SET, ZREVRANGEBYSCORE, key, max, min);
	}

	public Response<Set<String>> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
		return send(ORDERED_SET, ZREVRANGEBYSCORE, key, max, min);
	}

	public Response<Set<String>> zrevrangeByScore(String key, double max, double min, int offset, int count) {
		return send(ORDERED_SET, ZREVRANGEBYSCORE, key, max, min, "LIMIT", offset, count);
	}

	public Response<Set<String>> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
		return send(ORDERED_SET, ZREVRANGEBYSCORE, key, max, min, "LIMIT", offset, count);
	}

	public Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, double max, double min) {
		return send(TUPLES, ZREVRANGEBYSCORE, key, max, min, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
		return send(TUPLES, ZREVRANGEBYSCORE, key, max, min, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
		return send(TUPLES, ZREVRANGEBYSCORE, key, max, min, "LIMIT", offset, count, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
		return send(TUPLES, ZREVRANGEBYSCORE, key, max, min, "LIMIT", offset, count, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrangeWithScores(String key, int start, int end) {
		return send(TUPLES, ZRANGE, key, start, end, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrangeWithScores(byte[] key, int start, int end) {
		return send(TUPLES, ZRANGE, key, start, end, "WITHSCORES");
	}

	public Response<Long> zrank(String key, String member) {
		return send(LONG, ZRANK, key, member);
	}

	public Response<Long> zrank(byte[] key, byte[] member) {
		return send(LONG, ZRANK, key, member);
	}

	public Response<Long> zrem(String key, String... members) {
		return send(LONG, ZREM, key, members);
	}

	public Response<Long> zrem(byte[] key, byte[]... members) {
		return send(LONG, ZREM, key, members);
	}

	public Response<Long> zrem(String key, Set<String> members) {
		return send(LONG, ZREM, key, members);
	}

	public Response<Long> zrem(byte[] key, Set<byte[]> members) {
		return send(LONG, ZREM, key, members);
	}

	public Response<Long> zremrangeByRank(String key, int start, int end) {
		return send(LONG, ZREMRANGEBYRANK, key, start, end);
	}

	public Response<Long> zremrangeByRank(byte[] key, int start, int end) {
		return send(LONG, ZREMRANGEBYRANK, key, start, end);
	}

	public Response<Long> zremrangeByScore(String key, double start, double end) {
		return send(LONG, ZREMRANGEBYSCORE, key, start, end);
	}

	public Response<Long> zremrangeByScore(byte[] key, double start, double end) {
		return send(LONG, ZREMRANGEBYSCORE, key, start, end);
	}

	public Response<Set<String>> zrevrange(String key, int start, int end) {
		return send(ORDERED_SET, ZREVRANGE, key, start, end);
	}

	public Response<Set<String>> zrevrange(byte[] key, int start, int end) {
		return send(ORDERED_SET, ZREVRANGE, key, start, end);
	}

	public Response<Set<Tuple>> zrevrangeWithScores(String key, int start, int end) {
		return send(TUPLES, ZREVRANGE, key, start, end, "WITHSCORES");
	}

	public Response<Set<Tuple>> zrevrangeWithScores(byte[] key, int start, int end) {
		return send(TUPLES, ZREVRANGE, key, start, end, "WITHSCORES");
	}

	public Response<Long> zrevrank(String key, String member) {
		return send(LONG, ZREVRANK, key, member);
	}

	public Response<Long> zrevrank(byte[] key, byte[] member) {
		return send(LONG, ZREVRANK, key, member);
	}

	public Response<Double> zscore(String key, String member) {
		return send(DOUBLE, ZSCORE, key, member);
	}

	public Response<Double> zscore(byte[] key, byte[] member) {
		return send(DOUBLE, ZSCORE, key, member);
	}

	public Response<Long> del(String key) {
		return send(LONG, DEL, key);
	}

	public Response<Long> del(byte[] key) {
		return send(LONG, DEL, key);
	}
}
