/*
 * Stands in for the maker's own Redis client, which can't be had: only what the cluster code calls,
 * with the wire work handed to redis.clients:jedis.
 */
package com.meltavex.ad.jedis;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of SORT, in the order they are given.
 */
public class SortingParams {
	final List<String> params = new ArrayList<String>();

	public SortingParams by(String pattern) {
		params.add("BY");
		params.add(pattern);
		return this;
	}

	public SortingParams limit(int start, int count) {
		params.add("LIMIT");
		params.add(String.valueOf(start));
		params.add(String.valueOf(count));
		return this;
	}

	public SortingParams get(String... patterns) {
		for (String pattern : patterns) {
			params.add("GET");
			params.add(pattern);
		}
		return this;
	}

	public SortingParams asc() {
		params.add("ASC");
		return this;
	}

	public SortingParams desc() {
		params.add("DESC");
		return this;
	}

	public SortingParams alpha() {
		params.add("ALPHA");
		return this;
	}
}
