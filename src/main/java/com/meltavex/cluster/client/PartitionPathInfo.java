/*
 * Carries the node paths of one partition, its master path and its slave paths, as a plain mutable
 * holder.
 */
package com.meltavex.cluster.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The node paths of one partition: its master and its slaves.
 */
public class PartitionPathInfo {
	private String masterPath;
	private List<String> slavesPath;

	/**
	 * Starts with a null master and an empty, modifiable slave list, so slaves can be added
	 * without a null check.
	 */
	public static PartitionPathInfo generateEmptyInfo() {
		PartitionPathInfo info = new PartitionPathInfo();
		info.setSlavesPath(new ArrayList<String>());
		return info;
	}

	public String getMasterPath() {
		return masterPath;
	}

	public void setMasterPath(String masterPath) {
		this.masterPath = masterPath;
	}

	public List<String> getSlavesPath() {
		return slavesPath;
	}

	public void setSlavesPath(List<String> slavesPath) {
		this.slavesPath = slavesPath;
	}
}
