package com.meltavex.cluster.client.redis;

import com.meltavex.ad.jedis.Jedis;

import java.util.concurrent.Callable;

/**
 * A task that runs one operation on a single Jedis connection taken from a cluster pool. It
 * returns T and takes parameters of type E.
 */
public abstract class MultiOpWorker<T, E> implements Callable<T> {
	protected Jedis j;
	/* Object semantic is depend on need by Derivative. */
	protected E params;

	/**
	 * 
	 * @param j
	 *            client instance from ClusterPool resource.
	 * @param params
	 *            parameters for Derivative.
	 */
	public MultiOpWorker(Jedis j, E params) {
		this.j = j;
		this.params = params;
	}

	@Override
	public abstract T call() throws Exception;

}
