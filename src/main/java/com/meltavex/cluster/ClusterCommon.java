/*
 * Holds one ZooKeeper session for a named cluster, plus the string helpers that build and take
 * apart the cluster's node paths and "host:port" values. connect opens a new session or resumes
 * one by id, and blocks until it is connected or the session timeout passes. Each session gets its
 * own ConnectionWatcher. When the server expires an established session, that watcher opens a
 * fresh session and then calls the subclass's handleZKExpire. The zk field is replaced on every
 * connect, and subclasses and tests read it directly.
 */
package com.meltavex.cluster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;

/**
 * What the agent and the client share: the ZooKeeper session of a cluster and the layout of the
 * cluster's nodes, /<cluster>/<partition>/node-<sessionId>-<sequence> with data "host:port".
 */
public abstract class ClusterCommon
{

    /**
     * Replaced by every connect call, including the reconnect made from the watcher after expiry.
     */
    protected ZooKeeper zk;

    private final String clusterName;

    private final String zkHost;

    /**
     * Only the getter and setter touch this field; connect takes its id as a parameter of the same
     * name instead.
     */
    private long sessionId;

    /**
     * In milliseconds, this is both the ZooKeeper session timeout and the longest wait for a
     * connection in connect; a change applies only to later connects.
     */
    private int sessionTimeOut = 10 * 1000;

    private long retryDelay = 1000;

    private static Log logger = LogFactory.getLog(ClusterCommon.class);

    public ClusterCommon(String clusterName, String zkHost)
    {
        this.clusterName = clusterName;
        this.zkHost = zkHost;
    }

    /*
     * called with a new session after the former session has expired.
     */
    public abstract void handleZKExpire() throws ClusterException;

    /**
     * There is one instance per ZooKeeper handle, so established tells whether this particular
     * session ever reached SyncConnected.
     */
    private class ConnectionWatcher implements Watcher
    {

        /**
         * Counted down once, on connection or on refusal, which is what connect waits for.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        /**
         * volatile because it is set on ZooKeeper's event thread and read by the thread blocked in
         * connect.
         */
        private volatile boolean established = false;

        public void process(WatchedEvent event)
        {
            if (event.getState() == Event.KeeperState.SyncConnected)
            {
                established = true;
                latch.countDown();
            }
            else if (event.getState() == Event.KeeperState.Expired)
            {
                if (!established)
                {
                    // the server refused the session asked for in connect
                    latch.countDown();
                    // connect then finds established still false after the latch and opens a new
                    // session itself, so reconnecting here as well would open two.
                    return;
                }
                logger.info("Session expired, connecting a new one.");
                try
                {
                    // The new session is opened first so that handleZKExpire works against it;
                    // connect installs a fresh watcher for it, and this one is not reused.
                    connect();
                    handleZKExpire();
                }
                catch (ClusterException e)
                {
                    // Nothing is rethrown because process runs on ZooKeeper's event thread.
                    logger.error("Could not recover from session expiry.", e);
                }
            }
        }
    }

    public void connect() throws ClusterException
    {
        connect(0);
    }

    /**
     * resume the session of the given id, or open a new one when the id is 0 or the server does
     * not know it any more.
     */
    public void connect(long sessionId) throws ClusterException
    {
        // A new watcher per attempt, so a latch counted down by an earlier session cannot release
        // this wait.
        ConnectionWatcher watcher = new ConnectionWatcher();
        try
        {
            if (sessionId != 0)
            {
                // the server derives a session's password from its id
                byte[] passwd = new byte[16];
                // A Random seeded from the id gives the same 16 bytes for the same id every time,
                // so a process that kept only the id sends the same password again.
                new Random(sessionId ^ 0xB3415C00L).nextBytes(passwd);
                zk = new ZooKeeper(zkHost, sessionTimeOut, watcher, sessionId,
                        passwd);
            }
            else
            {
                zk = new ZooKeeper(zkHost, sessionTimeOut, watcher);
            }
            // await also returns after the timeout with no event at all, so established, not the
            // await result, decides the outcome.
            watcher.latch.await(sessionTimeOut, TimeUnit.MILLISECONDS);
            if (!watcher.established)
            {
                // Closed before the retry or the throw so the handle stops trying to connect in
                // the background.
                zk.close();
                if (sessionId == 0)
                {
                    throw new ClusterException("Can not connect to zk: " + zkHost);
                }
                logger.info("Session " + sessionId + " refused, opening a new one.");
                // With id 0, connect either succeeds or throws, so a refused id costs at most one
                // extra attempt.
                connect(0);
            }
        }
        catch (IOException e)
        {
            throw new ClusterException("Can not connect to zk: " + zkHost, e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not connect to zk: " + zkHost, e);
        }
    }

    /**
     * create the node if it does not exist yet; a node created meanwhile by another is fine.
     */
    public void ensurePathExists(String path, byte[] data, List<ACL> acl,
            CreateMode mode) throws ClusterException
    {
        try
        {
            // Another agent can create the node between exists and create; that case lands in the
            // NodeExistsException catch. ZooKeeper does not create missing parents, so the parent
            // must already exist or create fails with a wrapped KeeperException.
            if (zk.exists(path, false) == null)
            {
                zk.create(path, data, acl, mode);
            }
        }
        catch (KeeperException.NodeExistsException e)
        {
            // created by another agent
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not create path: " + path, e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not create path: " + path, e);
        }
    }

    public String getClusterPath()
    {
        // Cluster "elect" gives "/elect", and partition 0 under it gives "/elect/0".
        return "/" + clusterName;
    }

    public String getPartitionPath(int partition)
    {
        return getClusterPath() + "/" + partition;
    }

    public String getNodePathByPostFix(int partition, String child)
    {
        return getPartitionPath(partition) + "/" + child;
    }

    /**
     * the master is the child with the lowest sequence number, the digits after its last '-'.
     */
    public String getMasterPathFromList(int partition, List<String> children)
    {
        String master = null;
        long lowest = Long.MAX_VALUE;
        for (String child : children)
        {
            // For "node-9-0000000002" the digits parse to 2, so the numeric sequence decides, not
            // string order. A child with no '-' is parsed whole, and non-digits throw
            // NumberFormatException.
            long seq = Long.parseLong(child.substring(child.lastIndexOf('-') + 1));
            // Strict less-than keeps the first child seen when sequences tie; an empty list leaves
            // master null, so null is returned.
            if (seq < lowest)
            {
                lowest = seq;
                master = child;
            }
        }
        return master == null ? null : getNodePathByPostFix(partition, master);
    }

    public String getDataByNodepath(String path) throws ClusterException
    {
        try
        {
            // Decoded with the platform's default charset.
            return new String(zk.getData(path, false, null));
        }
        catch (KeeperException e)
        {
            throw new ClusterException("Can not read node: " + path, e);
        }
        catch (InterruptedException e)
        {
            throw new ClusterException("Can not read node: " + path, e);
        }
    }

    public String generateNodeValueFromNodeAddress(String host, int port)
    {
        return host + ":" + port;
    }

    public String getHostFromNodeValue(String nodeValue)
    {
        return nodeValue.substring(0, nodeValue.lastIndexOf(':'));
    }

    public int getPortFromNodeValue(String nodeValue)
    {
        return Integer.parseInt(nodeValue.substring(nodeValue.lastIndexOf(':') + 1));
    }

    public String getParentPath(String path)
    {
        // "/elect/0/node-1-0000000003" gives "/elect/0"; a top-level path such as "/elect" gives
        // "".
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * "host" or "host:port" with the host resolved to its IP address where it resolves.
     */
    public String betterAddr(String addr)
    {
        int split = addr.lastIndexOf(':');
        // With no ':' the whole string is the host, and no port is appended back.
        String host = split == -1 ? addr : addr.substring(0, split);
        try
        {
            // An IP literal comes back unchanged; a name is replaced by a resolved address.
            host = InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // The unresolved host is kept, so a bad name never makes this method throw.
            logger.error("Can not resolve host: " + host);
        }
        return split == -1 ? host : host + addr.substring(split);
    }

    public String getLocalIP() throws ClusterException
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            throw new ClusterException("Can not get local IP.", e);
        }
    }

    public void delay(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // The interrupt is only logged; because sleep clears the thread's interrupt flag,
            // callers cannot see it.
            logger.error("Interrupted while waiting.", e);
        }
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(long sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setSessionTimeOut(int sessionTimeOut)
    {
        this.sessionTimeOut = sessionTimeOut;
    }

    public long getRetryDelay()
    {
        // Has no setter, so it stays at 1000 ms.
        return retryDelay;
    }
}
