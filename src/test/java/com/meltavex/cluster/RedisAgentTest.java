/*
 * Runs RedisAgent end to end against real redis-server processes and the shared ZooKeeper server.
 * It checks registration and master election, failover and rejoin, the owner and standby lock with
 * the monitor port, session resume by a restarted agent process, recovery from session expiry, and
 * argument handling. Agents are never stopped, and each test uses its own cluster name and fresh
 * ports, so agents from earlier tests do not interfere. Every condition that depends on ZooKeeper
 * or Redis catching up is polled with awaitValue instead of asserted at once.
 */
package com.meltavex.cluster;

import static com.meltavex.cluster.Hosts.awaitValue;
import static com.meltavex.cluster.Hosts.childCount;
import static com.meltavex.cluster.Hosts.children;
import static com.meltavex.cluster.Hosts.monitor;
import static com.meltavex.cluster.Hosts.role;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.meltavex.cluster.agent.Agent;
import com.meltavex.cluster.agent.redis.RedisAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class RedisAgentTest
{

    @After
    public void stopRedis() throws Exception
    {
        // Only the Redis processes are stopped after each test; the agents keep running.
        Hosts.stopAllRedis();
    }

    private static RedisAgent startAgent(String cluster, int redisPort, int monitorPort)
            throws Exception
    {
        // Every agent in these tests serves partition 0, with its Redis on loopback.
        RedisAgent agent = new RedisAgent(cluster, 0, Hosts.zk(), "127.0.0.1", redisPort,
                monitorPort);
        agent.setHEARTBEAT_DURATION(200);
        agent.setHEARTBEAT_WATERSHELD(2);
        // init is called before start, and both are called before any wait on the agent.
        agent.init();
        agent.start();
        return agent;
    }

    private static String lockPath(String cluster, int redisPort)
    {
        // One child per agent holding or waiting on the lock for that Redis; the standby test
        // expects two children, and the other tests expect one.
        return Agent.LOCK_ROOTPATH + "/" + cluster + "/0/127.0.0.1:" + redisPort;
    }

    private static File sidFile(int redisPort)
    {
        // The sid file sits beside the directory the classes were loaded from, under
        // sessionids/<redisPort>_0.sid.
        File classes = new File(Agent.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath());
        return new File(classes.getParent(), "sessionids/" + redisPort + "_0.sid");
    }

    @Test
    public void registersElectsFailsOverAndRejoins() throws Exception
    {
        // Port c is reserved, but no Redis is started on it yet.
        int a = Hosts.startRedis(), b = Hosts.startRedis(), c = Hosts.freePort();
        RedisAgent agentA = startAgent("elect", a, Hosts.freePort());
        // Waiting for a's node before starting the others gives a the lowest sequence number, so a
        // becomes master.
        awaitValue(1, childCount("/elect/0"));
        startAgent("elect", b, Hosts.freePort());
        startAgent("elect", c, Hosts.freePort());
        awaitValue("slave of " + a, role(b));
        // c's Redis does not answer yet, so it is not registered
        assertEquals(new HashSet<String>(Arrays.asList("127.0.0.1:" + a, "127.0.0.1:" + b)),
                Hosts.nodeData("/elect/0"));
        assertEquals(1, children(lockPath("elect", a)).call().size());
        assertEquals(1, children(lockPath("elect", b)).call().size());
        assertEquals("master", role(a).call());

        // The Redis comes up on c's reserved port, so c's agent can now register it, and it
        // follows a.
        Hosts.startRedis(c);
        awaitValue("slave of " + a, role(c));

        // Stopping the master's Redis makes b take over, and c is then pointed at b.
        Hosts.stopRedis(a);
        awaitValue("master", role(b));
        awaitValue("slave of " + b, role(c));
        // its own Redis is down: no slaveof, and it rebuilds its own client
        assertFalse(agentA.testAndSlaveOf("127.0.0.1:" + b));
        // a's node is gone; only b and c stay registered.
        assertEquals(new HashSet<String>(Arrays.asList("127.0.0.1:" + b, "127.0.0.1:" + c)),
                Hosts.nodeData("/elect/0"));

        // a rejoins under the current master b, and all three are registered again.
        Hosts.startRedis(a);
        awaitValue("slave of " + b, role(a));
        assertEquals(3, Hosts.nodeData("/elect/0").size());
    }

    @Test
    public void monitorAnswersAndStandbyTakesOverWhenTheWorkerSessionEnds() throws Exception
    {
        int redis = Hosts.startRedis(), workerPort = Hosts.freePort(), standbyPort = Hosts
                .freePort();
        RedisAgent worker = startAgent("standby", redis, workerPort);
        awaitValue(1, childCount("/standby/0"));
        // both agents run here, and would share the worker's sid file
        sidFile(redis).delete();
        // The second agent for the same Redis cannot take the lock, so it waits as standby.
        startAgent("standby", redis, standbyPort);
        awaitValue("Standby", monitor(standbyPort));
        assertEquals("Owner", monitor(workerPort).call());
        // A line the monitor does not know closes the connection without a reply.
        assertNull(Hosts.ask(workerPort, "HELLO"));
        assertEquals(2, children(lockPath("standby", redis)).call().size());

        // Closing the worker's ZooKeeper session releases its lock, so the standby becomes owner.
        worker.zk.close();
        awaitValue("Owner", monitor(standbyPort));
        // the new worker pings: once its Redis is gone it deletes the node
        Hosts.stopRedis(redis);
        awaitValue(Collections.emptyList(), children("/standby/0"));
    }

    @Test
    public void restartedAgentResumesItsSession() throws Exception
    {
        int redis = Hosts.startRedis(), monitorPort = Hosts.freePort();
        // The agent runs as a child JVM on the test classpath, with arguments cluster, partition,
        // ZooKeeper address, Redis host, Redis port and monitor port.
        ProcessBuilder agent = new ProcessBuilder(new File(System.getProperty("java.home"),
                "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                RedisAgent.class.getName(), "restart", "0", Hosts.zk(), "127.0.0.1",
                String.valueOf(redis), String.valueOf(monitorPort)).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("agent", ".log"));
        // an empty sid file, as a failed earlier write leaves it, gives a new session
        sidFile(redis).getParentFile().mkdirs();
        Files.write(sidFile(redis).toPath(), new byte[0]);
        Process first = agent.start();
        try
        {
            awaitValue(1, childCount(lockPath("restart", redis)));
            String lock = children(lockPath("restart", redis)).call().get(0);
            // This is the sid the first process saved in place of the empty file.
            String sid = new String(Files.readAllBytes(sidFile(redis).toPath()));
            // Killed forcibly, the process never closes its session, so the session is still alive
            // for the second process to resume.
            first.destroyForcibly().waitFor();

            Process second = agent.start();
            try
            {
                awaitValue("Owner", monitor(monitorPort));
                // a heartbeat has found its node and lock again
                Thread.sleep(3000);
                assertEquals("Owner", monitor(monitorPort).call());
                // Finding the same lock child shows the second process resumed the first process's
                // session rather than opening a new one.
                assertEquals(Collections.singletonList(lock),
                        children(lockPath("restart", redis)).call());
                // The sid file is unchanged, because the resumed session keeps the same id.
                assertEquals(sid, new String(Files.readAllBytes(sidFile(redis).toPath())));
            }
            finally
            {
                second.destroyForcibly().waitFor();
            }
        }
        finally
        {
            // Runs again after a failure in the inner block; a process that already exited is only
            // waited for.
            first.destroyForcibly().waitFor();
        }
    }

    @Test
    public void expiredSessionGetsANewSessionAndLock() throws Exception
    {
        int redis = Hosts.startRedis(), monitorPort = Hosts.freePort();
        final RedisAgent agent = startAgent("expiry", redis, monitorPort);
        awaitValue(1, childCount(lockPath("expiry", redis)));
        final long old = agent.zk.getSessionId();
        // The server ends the agent's session as on a real expiry.
        Hosts.expire(old);
        awaitValue(true, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                long id = agent.zk.getSessionId();
                return id != old && id != 0;
            }
        });
        awaitValue(1, childCount(lockPath("expiry", redis)));
        String lock = children(lockPath("expiry", redis)).call().get(0);
        // The lock child's name begins with the owning session's id, up to the first '-', so the
        // new lock belongs to the new session.
        assertEquals(String.valueOf(agent.zk.getSessionId()), lock.split("-")[0]);
        assertEquals("Owner", monitor(monitorPort).call());
    }

    @Test
    public void fewerThanSixArgumentsStartNothingAndUnreachableZkGivesUp() throws Exception
    {
        // The static is cleared first, so any agent left there by an earlier test cannot make the
        // null check pass.
        RedisAgent.agent = null;
        // Five arguments, one short of the six that main needs.
        RedisAgent.main(new String[] {"args", "0", Hosts.zk(), "127.0.0.1", "6379"});
        assertNull(RedisAgent.agent);
        // No ZooKeeper server listens on a freshly reserved port, so retryExecAgent returns false
        // instead of starting an agent.
        assertFalse(RedisAgent.retryExecAgent("args", 0, "127.0.0.1:" + Hosts.freePort(),
                "127.0.0.1", Hosts.freePort(), Hosts.freePort(), 2));
    }
}
