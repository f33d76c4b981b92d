/*
 * Keeps a client pool per partition in step with ZooKeeper: init lists the partition children of
 * the cluster node, syncs each one and sets the slot count, and each sync reads the partition's
 * children with WatchWorker armed so a later child change triggers another sync of that partition.
 * A sync compares what it read with the snapshot in partitionInfos and calls the abstract create,
 * update or destroy hooks that subclasses supply. The lock serializes those pool changes and
 * snapshot writes between init and the watcher callback.
 */
package com.meltavex.cluster.client;

import com.meltavex.cluster.ClusterCommon;
import com.meltavex.cluster.ClusterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public abstract class ClusterPools extends ClusterCommon {
	protected Map<Integer, ClusterPool> pools;// Map<partition, pool>
	/**
	 * The last ZooKeeper snapshot each pool was built or updated from, compared with the next read
	 * to decide what changed.
	 */
	private Map<Integer, PartitionPathInfo> partitionInfos;// Map<partition, info>
	private Lock lock;
	private WatchWorker watch;

	private static Log logger;

	/**
	 * Slave addresses are read from ZooKeeper only when this is true; it starts false.
	 */
	private boolean isNeedSyncSlave;

	public ClusterPools(String clusterName, String zk) {
		super(clusterName, zk);

		pools = new ConcurrentHashMap<Integer, ClusterPool>();
		partitionInfos = new ConcurrentHashMap<Integer, PartitionPathInfo>();
		lock = new ReentrantLock();
		watch = new WatchWorker();
		logger = LogFactory.getLog(ClusterPools.class);
		isNeedSyncSlave = false;
	}

	private class WatchWorker implements Watcher {
		@Override
		public void process(WatchedEvent event) {
			// Runs on the ZooKeeper event thread, so the retry loop in syncWithZkInPartition
			// blocks that thread while it retries.
			if (event.getType().equals(Watcher.Event.EventType.NodeChildrenChanged)) {
				int partition = getPartitionFromPath(event.getPath());
				try {
					logger.info("Received ZooKeeper Partition " + partition + " Node changed info.");
					syncWithZkInPartition(partition);
				} catch (KeeperException e) {
					logger.error("Error syncWithZkInPartition.", e);
				} catch (InterruptedException e) {
					logger.error("Error syncWithZkInPartition.", e);
				}
			}
		}
	}

	protected void init() throws ClusterException.ClusterConnException {
		try {
			// sync is not awaited, but ZooKeeper handles one session's requests in order, so the
			// following getChildren sees state at least as fresh as the sync.
			zk.sync(getClusterPath(), null, null);
			// No watch is set on the cluster node, so partitions added later are picked up only
			// when init runs again.
			List<String> partitions = zk.getChildren(getClusterPath(), null);
			int maxPartition = -1;
			for (String partitionStr : partitions) {
				int partition = Integer.valueOf(partitionStr);
				if (partition > maxPartition) {
					maxPartition = partition;
				}
				syncWithZkInPartition(partition);
			}
			// Slot count is the highest partition plus one, e.g. children 0, 1 and 3 give 4 and no
			// children give 0; gaps are not checked.
			setHashSlotNum(maxPartition + 1);
		} catch (KeeperException.ConnectionLossException e) {
			logger.error("Connection with ZK is lost. Retry.", e);
			throw new ClusterException.ClusterConnException("Error when init from zk.", e);
		} catch (KeeperException e) {
			logger.error("Error when init from zk.", e);
			throw new ClusterException.ClusterConnException("Error when init from zk.", e);
		} catch (InterruptedException e) {
			logger.error("Error when init from zk.", e);
			throw new ClusterException.ClusterConnException("Error when init from zk.", e);
		}
	}

	public void handleZKExpire() throws ClusterException {
		try {
			// Rerunning init re-reads every partition and re-arms the child watches.
			init();
		} catch (ClusterException e) {
			logger.error("Set watcher failed.", e);
			throw e;
		}
	}

	/*
	 * 返回0表示成功，-3表示没有master，其他负值需要重试。获取某个partition下的信息 会对partition目录下的事件进行监听
	 */
	private int actualSyncWithZkInPartition(int partition) throws KeeperException, InterruptedException {
		try {
			zk.sync(getPartitionPath(partition), null, null);
			// Passing watch arms a one-shot child watch on each successful read, so each sync,
			// including the one the watcher triggers, re-arms it.
			List<String> nodes = zk.getChildren(getPartitionPath(partition), watch);
			PartitionPathInfo info = getInfoFromPathes(partition, nodes);

			// syncWithZkInPartition stops on -3, so the partition stays without a pool until its
			// children change again.
			if (info.getMasterPath() == null || info.getMasterPath().isEmpty()) {
				logger.error("retry. The master is null or empty for partition:" + partition);
				// A partition with no master loses its pool, so a master that comes back gets a new
				// one. Its info map entry stays in place.
				destroyClusterPool(partition);
				return -3;
			}
			lock.lock();
			try {
				// A missing pool means either a first sight of the partition or a master that was
				// lost and came back; both get a fresh pool from the master node's data.
				if (pools.containsKey(partition) == false) {
					// 如果本地缺少这个partition，就创建对应的partition信息
					String masterAddress = betterAddr(new String(zk.getData(info.getMasterPath(), false, null)));
					List<String> slavesAddresses = new ArrayList<String>();
					if (isNeedSyncSlave) {
						for (String address : info.getSlavesPath()) {
							slavesAddresses.add(new String(zk.getData(address, false, null)));
						}
					}
					logger.info("Create Pool: " + partition + ":" + masterAddress + " slave:" + slavesAddresses);
					createClusterPool(partition, masterAddress, slavesAddresses);
				} else {// 已有的partition，检查master和slave是否发生变化
					// Masters are compared by node path, not address, so a new master node with
					// the same address still rebuilds the pool, while changed data under the same
					// path does not.
					if (!info.getMasterPath().equals(partitionInfos.get(partition).getMasterPath())) {
						String address = betterAddr(new String(zk.getData(info.getMasterPath(), false, null)));
						logger.info("Update Pool: " + partition + ":" + address);
						updateMaster(partition, address);
					}
					if (isNeedSyncSlave) {
						if (!info.getSlavesPath().equals(partitionInfos.get(partition).getSlavesPath())) {
							List<String> slavesAddresses = new ArrayList<String>();
							for (String address : info.getSlavesPath()) {
								slavesAddresses.add(new String(zk.getData(address, false, null)));
							}
							updateSlaves(partition, slavesAddresses);
						}
					}

				}
				// Stored only after the pool change succeeds, so a ZooKeeper error above leaves
				// the old snapshot for the next comparison.
				partitionInfos.put(partition, info);
			} finally {
				lock.unlock();
			}
		} catch (KeeperException.ConnectionLossException e) {
			logger.error("retry. Connection lost.", e);
			return -1;
		} catch (KeeperException.NoNodeException e) {
			logger.error("retry. Node dose not exist.", e);
			return -2;
		}
		return 0;
	}

	/*
	 * 重试直到同步成功或者partition没有master。
	 */
	private void syncWithZkInPartition(int partition) throws KeeperException, InterruptedException {
		for (;;) {
			int ret = actualSyncWithZkInPartition(partition);
			if (ret == 0) {
				break;
			} else if (ret == -3) {
				return;
			}

			// A connection that never returns, or a partition node that stays missing, keeps this
			// loop running.
			delay(getRetryDelay());
		}
	}

	private PartitionPathInfo getInfoFromPathes(int partition, List<String> nodes) {
		if ((nodes == null) || (nodes.isEmpty())) {
			return PartitionPathInfo.generateEmptyInfo();
		}
		PartitionPathInfo info = new PartitionPathInfo();
		String masterPath = getMasterPathFromList(partition, nodes);
		info.setMasterPath(masterPath);
		List<String> slavesPathes = new ArrayList<String>(nodes.size());
		for (String node : nodes) {
			String nodePath = getNodePathByPostFix(partition, node);
			// Every child other than the chosen master becomes a slave, compared by full path.
			if (!nodePath.equals(masterPath)) {
				slavesPathes.add(nodePath);
			}
		}
		info.setSlavesPath(slavesPathes);

		return info;
	}

	private int getPartitionFromPath(String path) {
		// Takes the last path segment as the partition, e.g. a path ending in /7 gives 7.
		int pos = path.lastIndexOf('/');
		return Integer.valueOf(path.substring(pos + 1));
	}

	protected abstract void createClusterPool(int partition, String master, List<String> slaves);

	protected abstract void destroyClusterPool(int partition);

	public abstract void updateMaster(int partition, String master);

	public abstract void updateSlaves(int partition, List<String> slaves);

	protected abstract void setHashSlotNum(int num);

	/*
	 * 类的访问方法
	 */
	public Collection<Integer> getAllPartitions() {
		// Returns the live key set of the concurrent map, so it reflects pools added or removed
		// after the call.
		return pools.keySet();
	}

	public Map<Integer, ClusterPool> getPoolsMap() {
		return pools;
	}

	public ClusterPool getPool(int partition) {
		return pools.get(partition);
	}

	public int getPoolsLen() {
		return pools.size();
	}

}
