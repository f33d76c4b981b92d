package com.meltavex.cluster.client;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * CRC32 of the key's bytes modulo the slot count: the same index in every JVM, and a String key
 * gives the same index as its UTF-8 bytes.
 */
public class SimpleHashing implements IHashFunc {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private int slotNum;

	public SimpleHashing(int slotNum) {
		this.slotNum = slotNum;
	}

	@Override
	public int hash(String key) {
		return hash(key.getBytes(UTF8));
	}

	@Override
	public int hash(byte[] key) {
		CRC32 crc = new CRC32();
		crc.update(key);
		// getValue is unsigned, from 0 to 2^32-1, so the long modulo is never negative; slotNum 4
		// gives 0 to 3. A slotNum of 0 throws ArithmeticException.
		return (int) (crc.getValue() % slotNum);
	}
}
