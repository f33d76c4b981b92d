/*
 * Runs a high-availability agent for one Redis node over ZooKeeper. Agents serving the same
 * host:port compete for an ephemeral sequential lock node, and the one holding the lowest sequence
 * is the owner while the rest stay standby. The owner's heartbeat thread pings the local server
 * through the abstract ping. After a success while failTime is above the threshold, it registers a
 * persistent sequential node under the partition path; after more consecutive failures than the
 * threshold, it deletes that node. Registration and partition-children watches both lead into
 * syncMasterWithZK, which asks getMasterPathFromList for the partition master and either makes the
 * local server its slave or, when the master is this node, calls cancelSlaveOf. A separate socket
 * thread answers PING with the role, the session id is kept in a file for reuse after restart, and
 * callers run init before start.
 */
package com.meltavex.cluster.agent;

import com.meltavex.cluster.ClusterCommon;
import com.meltavex.cluster.ClusterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.ConnectionLossException;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;

public abstract class Agent extends ClusterCommon
{

    /**
     * Period between heartbeat rounds in milliseconds; each round sleeps this minus the time the
     * ping took, and not at all if the ping took longer.
     */
    private long heartbeatDuration = 2 * 1000;

    /**
     * Consecutive ping failures tolerated: with 5 and the 2000 ms period, the sixth failure in a
     * row (about 12 seconds) deletes the partition node. It also seeds failTime and gates
     * WatchWorker.
     */
    private int heartbeatWatersheld = 5;

    private final int partition;

    private final String nodeHost;

    private final int nodePort;

    private final int monitorPort;

    /**
     * Consecutive failure count shared by the heartbeat and watcher threads; any value above
     * heartbeatWatersheld means this node is not registered, so a successful ping triggers
     * createNode and WatchWorker ignores partition events.
     */
    private AtomicInteger failTime;

    /**
     * Full path of this node's persistent sequential entry, found by host:port in
     * isExistingSessionNode or created in createNode; deleteNode sets it to null.
     */
    private volatile String curNodePath;

    /**
     * Full path of this agent's ephemeral lock node, compared in tryLock against the lowest child
     * to decide the role.
     */
    private volatile String curNodeLockPath;

    private String curNodeLockParentPath;

    public static final String LOCK_ROOTPATH = "/redis-ha";

    /**
     * Written only by tryLock and read by the heartbeat, socket monitor and watcher threads, hence
     * volatile; it starts false, so an agent pings until tryLock says otherwise.
     */
    private volatile boolean isStandby;

    /**
     * Node path this agent last treated as the partition master; syncMasterWithZK compares each
     * freshly calculated master against it to detect a change.
     */
    private volatile String curMasterPath;

    /**
     * Serializes createNode, deleteNode and watcher-driven syncMasterWithZK. Because it is
     * reentrant, the connection-loss retries of createNode and deleteNode, which call themselves
     * while holding it, do not deadlock.
     */
    private Lock lock = new ReentrantLock();

    /**
     * ZooKeeper watches fire once, so this partition watch is re-armed only when
     * syncMasterWithZK's getChildren runs again.
     */
    private WatchWorker watch = new WatchWorker();

    /**
     * Watch on the lock parent's children, re-armed by each successful read in tryLock.
     */
    private WorkerAgentWatcher workerAgentWatcher = new WorkerAgentWatcher();

    private static Log logger = LogFactory.getLog(Agent.class);
    
    public Agent(String clusterName, int partition, String zkHost,
            String nodeHost, int nodePort, int monitorPort)
    {
        super(clusterName, zkHost);
        this.nodeHost = nodeHost;
        this.nodePort = nodePort;
        this.partition = partition;
        this.monitorPort = monitorPort;
        this.isStandby = false;
        StringBuilder sb = new StringBuilder();
        sb.append(LOCK_ROOTPATH).append(this.getPartitionPath()).append("/")
                .append(nodeHost).append(":").append(nodePort);
        this.curNodeLockParentPath = sb.toString();
    }

    public void init() throws ClusterException
    {
        try
        {
            // If the file cannot be read, the id falls back to 0 and connect is given 0.
            this.setSessionId(this.getSessionIdFromFile());
        }
        catch (IOException e)
        {
            this.setSessionId(0);
        }
        this.connect(this.getSessionId());
        // session id not same generate a new one.
        if (this.getSessionId() != this.zk.getSessionId())
        {
            this.updateSidFile();
        }
        this.initMonitorPort();
        this.initNode();
    }

    public void initMonitorPort()
    {
        new Thread(new SelfPortMonitor()).start();
    }

    public void initNode() throws ClusterException
    {
        // Starts one above the threshold, e.g. 6 for 5, so the first successful ping calls
        // createNode and WatchWorker stays quiet until then. handleZKExpire calls this method
        // again to force a fresh registration.
        this.failTime = new AtomicInteger(this.heartbeatWatersheld + 1);
        // Parents are created top-down because ZooKeeper needs a parent before its child; the
        // per-host:port lock parent is left to createLockNode.
        ensurePathExists(this.getClusterPath(), null, Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
        ensurePathExists(this.getPartitionPath(), null, Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
        ensurePathExists(LOCK_ROOTPATH, null, Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
        ensurePathExists(LOCK_ROOTPATH + this.getClusterPath(), null,
                Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        ensurePathExists(LOCK_ROOTPATH + this.getPartitionPath(), null,
                Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

    }

    public void start()
    {
        // The loop never ends; init must have run first so failTime and the session exist.
        new Thread(new HeartbeatWorker()).start();
    }

    private class SelfPortMonitor implements Runnable
    {

        @Override
        public void run()
        {
            ServerSocket ss = null;
            Socket cs = null;
            BufferedReader in = null;
            PrintWriter out = null;
            try
            {
                // Failing to bind ends the whole JVM, not just this thread.
                ss = new ServerSocket(monitorPort);
            }
            catch (IOException e)
            {
                System.out
                        .println("Could not listen on port:" + monitorPort);
                System.exit(-1);
            }

            while (true)
            {
                try
                {
                    // Connections are served one at a time: one line is read, at most one reply is
                    // written and the socket is closed before the next accept, so a client that
                    // sends nothing holds up all others.
                    cs = ss.accept();
                    out = new PrintWriter(cs.getOutputStream(), true);
                    in = new BufferedReader(new InputStreamReader(cs
                            .getInputStream()));
                    String inputLine = in.readLine();
                    // Any line other than PING gets no reply before the close.
                    if (inputLine != null && inputLine.trim().equals("PING"))
                        out.println(isStandby ? "Standby" : "Owner");
                }
                catch (IOException e)
                {
                    logger.error("Error handling agent socket monitor.");
                }
                finally
                {
                    // out, in and cs are still null if accept or stream setup threw on the first
                    // connection.
                    if (out != null)
                        out.close();
                    try
                    {
                        if (in != null)
                            in.close();
                    }
                    catch (IOException e)
                    {
                        // do nothing
                    }
                    try
                    {
                        if (cs != null)
                            cs.close();
                    }
                    catch (IOException e)
                    {
                        // do nothing
                    }
                }
            }
        }
    }

    /*
     * watcher for the nodes of current partition, if one event happened , sync
     * the current master node with the zookeeper
     */
    private class WatchWorker implements Watcher
    {

        public void process(WatchedEvent event)
        {
            // just for node removed or created
            if (failTime.get() <= heartbeatWatersheld)
            {
                if (event.getType().equals(Watcher.Event.EventType.NodeChildrenChanged))
                {
                    // Held so this sync cannot interleave with createNode or deleteNode running on
                    // the heartbeat thread.
                    lock.lock();
                    try
                    {
                        syncMasterWithZK();
                    }
                    catch (ClusterException e)
                    {
                        logger.error("Can not get info from ZK.", e);
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
            }
        }
    }

    private class WorkerAgentWatcher implements Watcher
    {
        public void process(WatchedEvent event)
        {
            // Any change in the lock parent's children, such as another agent's ephemeral node
            // vanishing with its session, re-evaluates the role. Other event types are only logged
            // and do not re-arm the watch.
            if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged)
            {
                logger.info("Detected Lock Children Changed: "
                        + event.getPath());
                try
                {
                    tryLock();
                }
                catch (ClusterException e)
                {
                    logger.error("Can not get info from ZK.", e);
                }
            }
            else
            {
                logger.info("Detected event: " + event.getType()
                        + " on path: " + event.getPath());
            }
        }

    }

    private void tryLock() throws ClusterException
    {
        try
        {
            // The sync has no callback and is not awaited; it is issued on the same session just
            // before the read that follows.
            this.zk.sync(this.curNodeLockParentPath, null, null);
            // Passing workerAgentWatcher re-arms the one-shot lock watch on every successful read.
            List<String> names = this.zk.getChildren(curNodeLockParentPath,
                    workerAgentWatcher);
            // An empty list leaves isStandby as it was.
            if (names.isEmpty())
            {
                logger.error("No children in: " + curNodeLockParentPath);
            }
            else
            {
                logger.debug("Nodes Count: " + names.size());
                // The owner is the child with the smallest sequence suffix. For example, children
                // 77-0000000003 and 91-0000000001 make .../91-0000000001 the owner, so only the
                // agent holding that node turns worker.
                String ownerId = curNodeLockParentPath + "/"
                        + getLowestNode(names);
                if (ownerId.equals(curNodeLockPath))
                {
                    logger.info("I am a worker Agent.");
                    this.isStandby = false;
                }
                else
                {
                    logger.info("I am a standby Agent.");
                    this.isStandby = true;
                }
            }
        }
        catch (ConnectionLossException e)
        {
            // the watcher is set again only by a getChildren that succeeds
            logger.error("retry. Connection lost.", e);
            // Retries by recursion until a read succeeds, with no limit on attempts.
            delay(this.getRetryDelay());
            tryLock();
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not get lock children from zk.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not get lock children from zk.", e);
        }
    }

    /*
     * get all the alive nodes for the current partition , then sync it to the
     * master node,check if any changes have happened,including create, remove,
     * node type changed.
     */
    private void syncMasterWithZK() throws ClusterException
    {
        try
        {
            this.zk.sync(this.getPartitionPath(), null, null);
            // Re-arms the one-shot partition watch on every pass.
            List<String> nodes = this.zk.getChildren(this.getPartitionPath(),
                    this.watch);
            logger.info("Current nodes in ZK are: " + nodes);
            String masterPath = getMasterPathFromList(this.partition, nodes);
            if (masterPath == null)
            {
                logger.error("The calculated master from ZK should not be null.");
                return;
            }
            // A standby acts only when the master is unchanged, there are at least two nodes and
            // the master is itself; it then falls through to the checks below, which call
            // cancelSlaveOf. In every other case it returns without touching curMasterPath.
            if (this.isStandBy())
            {
                if (masterPath.equals(this.curMasterPath))
                {
                    // A standby agent Start
                    if (nodes.size() == 1)
                    {
                        return;
                    }
                    else
                    {
                        if (masterPath.equals(curNodePath))
                        {
                            this.curMasterPath = masterPath;
                        }
                        else
                        {
                            return;
                        }
                    }
                }
                else
                {
                    return;
                }
            }
            // With two or more nodes and an unchanged master, no slave command is sent. A single
            // node always takes the else branch, so a lone node that is master calls cancelSlaveOf
            // on every sync.
            if (masterPath.equals(this.curMasterPath) && nodes.size() != 1)
            {
                if (!masterPath.equals(this.curNodePath))
                {
                    logger.info("Master is not me, and was not changed.");
                    return;
                }
                else
                {
                    logger.info("Master is me, and was not changed.");
                    // already master, cancel slaveOf
                    this.cancelSlaveOf();
                    return;
                }
            }
            else
            {
                if (masterPath.equals(this.curNodePath))
                {
                    logger.info("Current node is the master.");
                    this.cancelSlaveOf();
                    // For example, if curMasterPath was another node and the calculation now names
                    // this node, replication is cancelled and curMasterPath becomes this node.
                    this.curMasterPath = masterPath;

                }
                else
                {
                    logger.info("master changed from:" + curMasterPath + " to:"
                            + masterPath);
                    try
                    {
                        // Up to 49 attempts (the loop pre-decrements 50), each followed by the
                        // retry delay. If all fail, the new master is still recorded, and the
                        // heartbeat, whose pings of this Redis fail meanwhile, makes it the slave
                        // of curMasterPath once it answers again, outside the lock and this thread.
                        if (!this.retryTestAndSlaveOf(this
                                .getDataByNodepath(masterPath), 50))
                            logger.error("retry.Slave of failed");
                        this.curMasterPath = masterPath;
                    }
                    catch (ClusterException e)
                    {
                        // A ClusterException from reading the master's data waits and reruns the
                        // whole sync, which re-reads the children and calculates the master again.
                        logger.error("retry. Node dose not exist.", e);
                        this.delay(this.getRetryDelay());
                        syncMasterWithZK();
                    }
                }
            }
        }
        catch (ConnectionLossException e)
        {
            // Connection loss reruns the whole sync without limit, recursively on the same thread
            // and under the caller's lock if one is held.
            logger.error("retry. Connection lost.", e);
            this.delay(this.getRetryDelay());
            syncMasterWithZK();
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not get info from zk.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not get info from zk.", e);
        }

    }

    /*
     * check if there already have a node for the current agent based on the
     * node address. If have , then store the node path.
     */
    private boolean isExistingSessionNode(String prefixName)
            throws ClusterException
    {
        List<String> names = null;
        this.zk.sync(this.getPartitionPath(), null, null);
        try
        {
            // Each child's data is decoded with the platform charset and matched against
            // host:port. A restarted agent whose persistent node survived therefore finds and
            // reuses it instead of creating another. A child deleted between the list and its read
            // raises NoNodeException, which surfaces as a ClusterException.
            names = this.zk.getChildren(this.getPartitionPath(), false);
            for (String name : names)
            {
                if (new String(this.zk.getData(this.getNodePathByPostFix(name),
                        null, null)).equals(nodeHost + ":" + nodePort))
                {
                    this.curNodePath = this.getNodePathByPostFix(name);
                    logger.info("Found:" + this.curNodePath);
                    return true;
                }
            }
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Could not get info from ZK.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Could not get info from ZK.", e);
        }

        // this is a different session, store the new session id to file.
        this.updateSidFile();
        return false;
    }

    private boolean isExistingSessionLockNode(String prefixName)
            throws ClusterException
    {
        List<String> names = null;
        // getParentPath is applied to the sid-prefixed lock path that createLockNode builds.
        String parentPath = getParentPath(prefixName);
        this.zk.sync(parentPath, null, null);
        try
        {
            names = this.zk.getChildren(parentPath, false);
            String zkSid = Long.toString(this.zk.getSessionId());
            for (String name : names)
            {
                // A child matches when the text before its first dash equals the live session id.
                // The node is ephemeral, so it exists only if this same session survived, e.g.
                // after a restart that resumed the id from the sid file.
                if (getLockNodeSid(name).equals(zkSid))
                {
                    // The path is built from curNodeLockParentPath, not from parentPath.
                    this.curNodeLockPath = this.curNodeLockParentPath + "/"
                            + name;
                    logger.info("FoundLock:" + this.curNodeLockPath);
                    return true;
                }
            }
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Could not get info from ZK.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Could not get info from ZK.", e);
        }

        return false;
    }

    /*
     * use filename which have node port and partition as the store file for
     * the session id.
     */
    private void updateSidFile()
    {
        // The field is updated before writing, so getSessionId agrees with what the file will
        // hold.
        this.setSessionId(this.zk.getSessionId());
        File sidFile = this.getSidFile();
        FileWriter sidFw = null;
        try
        {
            if (!sidFile.exists())
            {
                sidFile.getParentFile().mkdirs();
                sidFile.createNewFile();
            }
            // FileWriter truncates the file, and the id is written as a bare decimal with no
            // newline, the format getSessionIdFromFile parses.
            sidFw = new FileWriter(sidFile);
            sidFw.write(String.valueOf(this.getSessionId()));
        }
        catch (IOException e)
        {
            logger.error("Error: Could not write SID file for Agent.", e);
        }
        finally
        {
            try
            {
                if (sidFw != null)
                {
                    sidFw.close();
                }
            }
            catch (IOException e)
            {
                logger.error("Error: Could not close SID file for Agent.", e);
            }
        }
    }

    /*
     * the sid file is kept in sessionids/ next to the code source location, whatever the working
     * directory.
     */
    private File getSidFile()
    {
        // For example, running from /opt/agent/agent.jar with port 6379 and partition 2 gives
        // /opt/agent/sessionids/6379_2.sid. Agents with the same port and partition on one install
        // share the file.
        File classFile = new File(Agent.class.getProtectionDomain()
                .getCodeSource().getLocation().getPath());
        return new File(classFile.getParent() + "/sessionids/"
                + this.nodePort + "_" + this.partition + ".sid");
    }

    private long getSessionIdFromFile() throws IOException
    {
        File sidFile = this.getSidFile();
        if (sidFile.exists())
        {
            FileReader sidFr = null;
            try
            {
                // At most 32 chars are read, which is enough for any decimal long. An empty or
                // non-numeric file leaves the session id as it was.
                char[] charSid = new char[32];
                sidFr = new FileReader(sidFile);
                // One read call; its count bounds the parsed text, and the -1 of an empty file
                // becomes length 0, which parseLong rejects.
                int len = sidFr.read(charSid);
                this.setSessionId(Long.parseLong(new String(charSid, 0, Math.max(len, 0))));
            }
            catch (IOException e)
            {
                logger.error("Error: Could not read SID file for Agent.", e);
            }
            catch (NumberFormatException e)
            {
                logger.error("Error: SID file for Agent holds no session id.", e);
            }
            finally
            {
                sidFr.close();
            }
            // Returns the field, so a failed read or parse yields whatever session id was set
            // before.
            return this.getSessionId();
        }
        return 0;
    }

    private void createNode() throws ClusterException
    {
        this.lock.lock();
        try
        {
            this.zk.sync(this.getPartitionPath(), null, null);
            // An existing node for this host:port is kept. Otherwise a new one is created with the
            // prefix node-<sid>- plus a sequence number appended by PERSISTENT_SEQUENTIAL, with
            // host:port as its data.
            if (!this.isExistingSessionNode(this.getOriginalNodePath()))
            {
                this.curNodePath = this.zk.create(this.getOriginalNodePath(),
                        generateNodeValueFromNodeAddress(nodeHost, nodePort)
                                .getBytes(), Ids.OPEN_ACL_UNSAFE,
                        CreateMode.PERSISTENT_SEQUENTIAL);
                logger.info("Created node:" + this.curNodePath);
            }
            // The lock node and role are refreshed first, so syncMasterWithZK sees the current
            // isStandby.
            createLockNode();
            tryLock();
            // Treating this node as master makes any other calculated master look like a change,
            // so the sync below slaves to it. If this node is the master, the sync calls
            // cancelSlaveOf instead.
            this.curMasterPath = this.curNodePath;
            this.syncMasterWithZK();
        }
        catch (ConnectionLossException e)
        {
            logger.error("retry. Connection lost.", e);
            delay(this.getRetryDelay());
            // Re-enters the held ReentrantLock; each level of recursion unlocks in its own
            // finally.
            createNode();
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not create node in zk.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not create node in zk.", e);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private void createLockNode() throws ClusterException
    {
        this.ensurePathExists(this.curNodeLockParentPath, null,
                Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        // session-intcnt:EPHEMERAL/SEQUENTIAL
        StringBuilder sb = new StringBuilder();
        sb.append(curNodeLockParentPath).append("/").append(this.zk.getSessionId())
                .append("-");
        try
        {
            if (!isExistingSessionLockNode(sb.toString()))
            {
                // The data holds this agent's IP and monitor port, the socket that answers PING
                // with its role.
                String content = getLocalIP() + ":" + this.monitorPort;
                // Ephemeral, so the node disappears when the session ends, and the next-lowest
                // agent becomes owner through WorkerAgentWatcher.
                this.curNodeLockPath = zk.create(sb.toString(), content
                        .getBytes(), Ids.OPEN_ACL_UNSAFE,
                        CreateMode.EPHEMERAL_SEQUENTIAL);
                logger.info("Created lock path for HA:"
                        + this.curNodeLockPath);
            }
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not create lock node in zk.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not create lock node in zk.", e);
        }

    }

    private void deleteNode() throws ClusterException
    {
        this.lock.lock();
        try
        {
            if (this.curNodePath != null)
            {
                // Version -1 deletes whatever version is present. Removing the node changes the
                // partition children, which fires the partition watches of the other agents so
                // they recompute the master.
                this.zk.delete(curNodePath, -1);
                logger.info("delete node:" + this.curNodePath);
                this.curNodePath = null;
            }
        }
        catch (NoNodeException e)
        {
            // node already gone
        }
        catch (ConnectionLossException e)
        {
            logger.error("retry. Connection lose.", e);
            delay(this.getRetryDelay());
            deleteNode();
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not delete node in zk.", e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not delete node in zk.", e);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private class HeartbeatWorker implements Runnable
    {

        @Override
        public void run()
        {
            try
            {
                // Finds any existing node for this host:port before the first ping so curNodePath
                // is known. When none is found, the sid file is rewritten as a side effect.
                isExistingSessionNode(getOriginalNodePath());
            }
            catch (ClusterException e)
            {
                logger
                        .error("Could not check whether node already exists in ZK.");
            }
            while (true)
            {
                long start = System.currentTimeMillis();
                // Only the owner pings; a standby just waits out the round.
                if (!isStandBy())
                {
                    logger.debug("I am worker agent, trying to ping.");
                    try
                    {
                        if (ping())
                        {
                            logger.debug("ping success.");
                            if (failTime.get() > heartbeatWatersheld)
                            {
                            	// point: the redis server is down and up but too quickly
                            	// if 1: master switch and node down will cause createNode
                            	// if 2: the sync from old master to the new cause node update
                            	// 1&2 will reset the failTime to 0
                            	// --so only node create will cause the change 
                                logger.info("recover.");
                                // If createNode throws, failTime stays above the threshold, so the
                                // next successful ping tries again.
                                createNode();
                            }
                            else if(failTime.get() > 0){
                            	// Reached after 1 to threshold failures followed by a success, so
                            	// the node was never deleted and curMasterPath was set by an
                            	// earlier createNode.
                            	if (curMasterPath.equals(curNodePath)){
                            		logger.error("Detect MASTER redis down and up quickly");
                            	}else{
                            		logger.error("Detect SLAVE redis down and up quickly");
                            		// A slave re-attaches to the recorded master. If every attempt
                            		// fails, the round sleeps a full period and continue skips
                            		// failTime.set(0), so the next success tries again.
                            		if (!retryTestAndSlaveOf(getDataByNodepath(curMasterPath), 50)){
                            			delay(heartbeatDuration);
                            			continue;
                            		}
                            	}
                            }
                            failTime.set(0);
                        }
                        else
                        {
                            // With threshold 5, counts 1 to 5 are only logged. The sixth
                            // consecutive failure and each one after it call deleteNode, which
                            // does nothing once curNodePath is null.
                            int fail = failTime.addAndGet(1);
                            logger.error("ping fail:" + fail);
                            if (fail > heartbeatWatersheld)
                            {
                                logger.error("delete.");
                                deleteNode();
                            }
                        }
                    }
                    catch (ClusterException e)
                    {
                        logger.error("Error connecting to zk.", e);
                    }
                }
                else
                {
                    logger.debug("I am a standby agent.");
                }
                // Keeps round starts about heartbeatDuration apart; e.g. a 300 ms ping with a 2000
                // ms period sleeps 1700 ms.
                long duration = heartbeatDuration
                        - (System.currentTimeMillis() - start);
                if (duration > 0L)
                {
                    delay(duration);
                }
            }
        }

    }

    public void handleZKExpire()
    {
        try
        {
            // initNode resets failTime above the threshold, so the owner's next successful ping
            // re-registers through createNode. The expired session's ephemeral lock node is gone,
            // so a new one is made and the role re-evaluated.
            this.initNode();
            createLockNode();
            tryLock();
        }
        catch (ClusterException e)
        {
            logger.error("Create node failed.", e);
        }
    }

    public abstract boolean ping();

    public boolean retryTestAndSlaveOf(String nodeAddress, int count)
    {
        // Pre-decrement: count 50 gives 49 attempts, and 1 or less gives none and returns false. A
        // delay follows every failed attempt, including the last.
        while (--count > 0)
        {
            if (this.testAndSlaveOf(nodeAddress))
            {
                return true;
            }
            delay(this.getRetryDelay());
        }
        return false;
    }

    public abstract boolean testAndSlaveOf(String nodeAddress);

    public abstract boolean cancelSlaveOf();

    protected String getPartitionPath()
    {
        // For example, if getClusterPath() returns /c, partition 3 gives /c/3.
        return this.getClusterPath() + "/" + this.partition;
    }

    protected String getOriginalNodePath()
    {
        // Embeds the current session id, so the prefix differs after a new session;
        // isExistingSessionNode matches by data, not name, and still finds the old node.
        return this.getPartitionPath() + "/" + "node" + "-" + this.zk.getSessionId() + "-";
    }

    protected String getNodePathByPostFix(String nodePath)
    {
        return this.getPartitionPath() + "/" + nodePath;
    }

    public String getNodeHost()
    {
        return this.betterAddr(this.nodeHost);
    }

    public int getNodePort()
    {
        return nodePort;
    }

    public int getPartition()
    {
        return partition;
    }

    public String getLockNodeSid(String childname)
    {
        // Returns the text before the first dash, e.g. 42 from 42-0000000005; a name without a
        // dash makes substring throw.
        int split = childname.indexOf("-");
        return childname.substring(0, split);
    }

    public long getHEARTBEAT_DURATION()
    {
        return heartbeatDuration;
    }

    public void setHEARTBEAT_DURATION(long hEARTBEAT_DURATION)
    {
        heartbeatDuration = hEARTBEAT_DURATION;
    }

    public int getHEARTBEAT_WATERSHELD()
    {
        return heartbeatWatersheld;
    }

    public void setHEARTBEAT_WATERSHELD(int hEARTBEAT_WATERSHELD)
    {
        // initNode reads this value to seed failTime, so a change made after initNode does not
        // move that seed.
        heartbeatWatersheld = hEARTBEAT_WATERSHELD;
    }

    public boolean isStandBy()
    {
        return this.isStandby;
    }

    private String getLowestNode(List<String> nodes)
    {
        String lowest = null;
        String ret = null;
        for (String node : nodes)
        {
            // Compares the text from the last dash on, dash included. ZooKeeper pads sequence
            // numbers to ten digits, so string order matches numeric order, e.g. -0000000002 sorts
            // before -0000000010. On a tie the first name in list order wins.
            int split = node.lastIndexOf("-");
            String cur = node.substring(split);
            if (lowest == null || cur.compareTo(lowest) < 0)
            {
                lowest = cur;
                ret = node;
            }
        }
        return ret;
    }

}
