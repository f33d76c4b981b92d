/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

/**
 * Base of the classes that queue commands and hand out their Responses.
 */
public class Queable {
}
