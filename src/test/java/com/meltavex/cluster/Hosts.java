/*
 * Provides the tests' external services: one in-process ZooKeeper server started lazily and shared
 * for the whole run, redis-server child processes on loopback ports, and a separate ZooKeeper
 * client for inspecting what the code under test wrote. freePort records every port it hands out,
 * so ZooKeeper, Redis and monitor ports never repeat within a run. The other helpers mostly return
 * Callables, so awaitValue can poll Redis replies, agent monitor replies and ZooKeeper children
 * until they reach an expected value or 30 s pass.
 */
package com.meltavex.cluster;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The tests' hosts: one in-process ZooKeeper server for the whole run, and redis-server processes
 * on free loopback ports. A port is never handed out twice in a run, so an agent left running by
 * an earlier test never meets a later test's Redis.
 */
public class Hosts
{

    /**
     * Started by the first zk() call and never stopped, so every test in the run shares the same
     * data tree.
     */
    private static ZooKeeperServer zkServer;

    private static String zkAddress;

    private static ZooKeeper client;

    /**
     * Guarded by the synchronized freePort.
     */
    private static final Set<Integer> usedPorts = new HashSet<Integer>();

    /**
     * Redis processes keyed by port, so each one can be stopped by its port.
     */
    private static final Map<Integer, Process> redisServers = new HashMap<Integer, Process>();

    public static synchronized String zk() throws Exception
    {
        if (zkServer == null)
        {
            File dir = Files.createTempDirectory("zk").toFile();
            // tickTime 500 ms allows sessions of 1 s to 10 s
            zkServer = new ZooKeeperServer(dir, dir, 500);
            int port = freePort();
            // Listens only on loopback with up to 100 client connections; the server runs inside
            // the test JVM.
            ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100)
                    .startup(zkServer);
            zkAddress = "127.0.0.1:" + port;
        }
        return zkAddress;
    }

    /*
     * a client of the tests' own, to look at and change what the code under test wrote.
     */
    public static synchronized ZooKeeper client() throws Exception
    {
        if (client == null)
        {
            // The watcher ignores every event; this client only reads and creates nodes.
            client = new ZooKeeper(zk(), 10000, new Watcher()
            {
                public void process(WatchedEvent event)
                {
                }
            });
        }
        return client;
    }

    /*
     * the server ends the session, as when it expires.
     */
    public static void expire(long sessionId) throws Exception
    {
        // Works only after zk() has started the server.
        zkServer.closeSession(sessionId);
    }

    public static synchronized int freePort() throws Exception
    {
        while (true)
        {
            // Port 0 lets the OS choose a free port; the socket is closed at once so the port can
            // be bound by whoever receives it.
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            // add returns false for a port already handed out in this run, and the loop then asks
            // again.
            if (usedPorts.add(port))
            {
                return port;
            }
        }
    }

    public static int startRedis() throws Exception
    {
        int port = freePort();
        startRedis(port);
        return port;
    }

    public static void startRedis(int port) throws Exception
    {
        // Each Redis gets its own temp directory, which also receives its redis.log.
        File dir = Files.createTempDirectory("redis").toFile();
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir",
                dir.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "redis.log")).start();
        // Stored before the PING wait so stopAllRedis can still stop it if the wait fails.
        redisServers.put(port, redis);
        // Blocks until the server answers PING, or fails the test after 30 s.
        awaitValue("PONG", redis(port, "PING"));
    }

    public static void stopRedis(int port) throws Exception
    {
        // Calling this for a port that has no running Redis makes remove return null, and destroy
        // then throws NullPointerException.
        Process redis = redisServers.remove(port);
        redis.destroy();
        // Waiting for exit means the port is released before the next step of the test.
        redis.waitFor();
    }

    public static void stopAllRedis() throws Exception
    {
        // Iterates over a copy of the keys because stopRedis removes entries from the map.
        for (Integer port : new ArrayList<Integer>(redisServers.keySet()))
        {
            stopRedis(port);
        }
    }

    /*
     * a command's reply from a Redis, read with the served client.
     */
    public static Callable<Object> redis(final int port, final String... command)
    {
        return new Callable<Object>()
        {
            public Object call() throws Exception
            {
                // A fresh connection per call with a 1000 ms timeout, closed in finally.
                redis.clients.jedis.Jedis jedis = new redis.clients.jedis.Jedis("127.0.0.1",
                        port, 1000);
                try
                {
                    // The first word must be an exact Protocol.Command name such as "PING" or
                    // "INFO", or valueOf throws IllegalArgumentException.
                    Object reply = jedis.sendCommand(
                            redis.clients.jedis.Protocol.Command.valueOf(command[0]),
                            java.util.Arrays.copyOfRange(command, 1, command.length));
                    // Replies that arrive as bytes are decoded, so they compare equal to String
                    // expectations such as "PONG".
                    return reply instanceof byte[] ? new String((byte[]) reply) : reply;
                }
                finally
                {
                    jedis.close();
                }
            }
        };
    }

    /*
     * "master", or "slave of <port>".
     */
    public static Callable<String> role(final int port)
    {
        return new Callable<String>()
        {
            public String call() throws Exception
            {
                String info = (String) redis(port, "INFO", "replication").call();
                if (info.contains("role:master"))
                {
                    return "master";
                }
                // A replica's INFO has a line such as "master_port:6380", which gives "slave of
                // 6380"; only the port is kept, not the master's host.
                return "slave of " + info.split("master_port:")[1].split("\r\n")[0];
            }
        };
    }

    /*
     * the reply of an agent's monitor port to one line; null when it closes without one.
     */
    public static String ask(int monitorPort, String line) throws Exception
    {
        Socket socket = new Socket("127.0.0.1", monitorPort);
        try
        {
            // Sets a 2 s read limit; a silent peer raises SocketTimeoutException, and a closed
            // connection makes readLine return null.
            socket.setSoTimeout(2000);
            // The autoflushing println sends the line and its newline at once.
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
        finally
        {
            socket.close();
        }
    }

    public static Callable<String> monitor(final int monitorPort)
    {
        return new Callable<String>()
        {
            public String call() throws Exception
            {
                return ask(monitorPort, "PING");
            }
        };
    }

    public static Callable<List<String>> children(final String path)
    {
        return new Callable<List<String>>()
        {
            public List<String> call() throws Exception
            {
                List<String> children = client().getChildren(path, false);
                // Sorted so that results compare equal to expected lists no matter what order the
                // server returns.
                java.util.Collections.sort(children);
                return children;
            }
        };
    }

    public static Callable<Integer> childCount(final String path)
    {
        return new Callable<Integer>()
        {
            public Integer call() throws Exception
            {
                // Asks the server again on every call.
                return children(path).call().size();
            }
        };
    }

    /*
     * the data of a partition's nodes, as the agent registers them.
     */
    public static Set<String> nodeData(String partitionPath) throws Exception
    {
        // A set, so two nodes with the same "host:port" data count once.
        Set<String> data = new HashSet<String>();
        for (String child : children(partitionPath).call())
        {
            data.add(new String(client().getData(partitionPath + "/" + child, false, null)));
        }
        return data;
    }

    /*
     * registers a Redis in a partition the way the agent does; gives the node's path.
     */
    public static String register(String cluster, int partition, int redisPort) throws Exception
    {
        String path = "/" + cluster + "/" + partition;
        // The cluster node is created before the partition node because ZooKeeper does not create
        // parents; NodeExistsException makes repeated calls harmless.
        for (String p : new String[] {"/" + cluster, path})
        {
            try
            {
                client().create(p, null, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            catch (KeeperException.NodeExistsException e)
            {
                // already there
            }
        }
        // The server appends a ten-digit counter to the "node-1-" prefix, for example
        // "/c/0/node-1-0000000000"; a persistent node outlives this client's session.
        return client().create(path + "/node-1-", ("127.0.0.1:" + redisPort).getBytes(),
                Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
    }

    /*
     * polls until the value equals the expected one, for 30 s at most.
     */
    public static void awaitValue(Object expected, Callable<?> actual) throws Exception
    {
        // A 30 s deadline from the first call, with a new try every 100 ms.
        long end = System.currentTimeMillis() + 30000;
        Object value = null;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                value = actual.call();
                if (expected.equals(value))
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // An exception counts as the latest value, so a final failure shows the error
                // rather than a stale result.
                value = e;
            }
            Thread.sleep(100);
        }
        // Fails with the last value or exception seen.
        assertEquals(expected, value);
    }
}
