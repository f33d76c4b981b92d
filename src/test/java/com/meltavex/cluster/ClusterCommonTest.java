/*
 * Tests ClusterCommon's master choice and its session handling against the shared in-process
 * ZooKeeper server from Hosts. A minimal subclass counts handleZKExpire calls, so expiry recovery
 * can be checked from outside.
 */
package com.meltavex.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ClusterCommonTest
{

    /**
     * Each instance connects to the one server that Hosts.zk() starts lazily for the whole run.
     */
    static class Common extends ClusterCommon
    {
        final AtomicInteger expiries = new AtomicInteger();

        Common() throws Exception
        {
            super("common", Hosts.zk());
        }

        public void handleZKExpire()
        {
            expiries.incrementAndGet();
        }
    }

    @Test
    public void masterIsTheLowestSequenceNotTheLowestName() throws Exception
    {
        Common common = new Common();
        // by whole name node-10-... comes first; by sequence node-9-...0002 does
        assertEquals("/common/3/node-9-0000000002", common.getMasterPathFromList(3,
                Arrays.asList("node-2-0000000007", "node-10-0000000005",
                        "node-9-0000000002")));
        // An empty child list has no master.
        assertNull(common.getMasterPathFromList(3, new ArrayList<String>()));
    }

    @Test
    public void connectResumesALiveSessionAndReplacesAnUnknownOne() throws Exception
    {
        Common first = new Common();
        first.connect();
        long live = first.zk.getSessionId();

        Common resumed = new Common();
        resumed.connect(live);
        // Getting the same id back shows the server accepted the password that connect derived
        // from the id.
        assertEquals(live, resumed.zk.getSessionId());

        Common replaced = new Common();
        // The server does not know this id, so connect is refused and falls back to a new session,
        // which must be nonzero and usable.
        replaced.connect(live + 12345);
        assertTrue(replaced.zk.getSessionId() != live + 12345);
        assertTrue(replaced.zk.getSessionId() != 0);
        assertNotNull(replaced.zk.exists("/", false));
        resumed.zk.close();
        replaced.zk.close();
    }

    @Test
    public void expiryOpensANewSessionAndCallsTheHandlerOnce() throws Exception
    {
        final Common common = new Common();
        common.connect();
        long old = common.zk.getSessionId();
        // The server closes the session as on a real expiry, which fires Expired on the
        // established watcher.
        Hosts.expire(old);
        Hosts.awaitValue(1, new Callable<Integer>()
        {
            public Integer call()
            {
                return common.expiries.get();
            }
        });
        assertTrue(common.zk.getSessionId() != old);
        assertNotNull(common.zk.exists("/", false));
        // The wait leaves time for any second handler call, for example from the new session's
        // watcher, before the count is checked as exactly 1.
        Thread.sleep(1000);
        assertEquals(1, common.expiries.get());
        common.zk.close();
    }
}
