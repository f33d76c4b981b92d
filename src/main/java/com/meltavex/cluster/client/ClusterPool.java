package com.meltavex.cluster.client;

/**
 * The pool of one partition: P is the actual pool, R a connection taken from it.
 */
public abstract class ClusterPool<P, R> {
	/**
	 * The underlying pool, set by subclasses.
	 */
	protected P pool;

	public abstract void destroy();

	public abstract R getResource();

	public abstract void returnResource(R resource);

	/**
	 * For a connection that failed in use, as opposed to returnResource.
	 */
	public abstract void returnBrokenResource(R resource);
}
