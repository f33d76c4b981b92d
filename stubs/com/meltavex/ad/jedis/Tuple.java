/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

/**
 * A sorted set member with its score.
 */
public class Tuple {
	private final String element;
	private final double score;

	public Tuple(String element, double score) {
		this.element = element;
		this.score = score;
	}

	public String getElement() {
		return element;
	}

	public double getScore() {
		return score;
	}
}
