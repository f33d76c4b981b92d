package com.meltavex.cluster.client;

/**
 * Maps a key to the partition that holds it.
 */
public interface IHashFunc {
	/**
	 * Returns a partition index; in SimpleHashing it ranges from 0 to slotNum - 1.
	 */
	int hash(String key);

	int hash(byte[] key);
}
