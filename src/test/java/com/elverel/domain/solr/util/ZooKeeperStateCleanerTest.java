/*
 * Runs ZooKeeperStateCleaner against an in-process server: deleteNodes must remove a listed node,
 * pass over a missing one without throwing and leave its siblings, and newSession must give up
 * within its timeout when nothing listens.
 */
package com.elverel.domain.solr.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZooKeeperStateCleanerTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void deleteNodesRemovesTheListedSkipsMissingAndLeavesOthers() throws Exception {
        try (LocalZooKeeperServer server = new LocalZooKeeperServer(0, m_folder.newFolder());
                ZooKeeper zookeeper = ZooKeeperStateCleaner.newSession(server.getConnectString(), null, null)) {
            // Created in this order so /a exists before its children, since create does not make
            // parents.
            for (String path : Arrays.asList("/a", "/a/mine", "/a/other")) {
                zookeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }

            // The missing path comes first, so its NoNodeException must be caught for the loop to
            // reach /a/mine; null version and recursive mean a plain delete at any version.
            new ZooKeeperStateCleaner(zookeeper).deleteNodes(Arrays.asList("/a/missing", "/a/mine"), null, null);

            assertNull(zookeeper.exists("/a/mine", false));
            assertNotNull(zookeeper.exists("/a/other", false));
        }
    }

    @Test
    public void newSessionThrowsWithinItsTimeoutWhenNothingAnswers() throws Exception {
        int port;
        // Binds and releases a free port so nothing listens there when newSession connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();

        assertThrows(Exception.class, () -> ZooKeeperStateCleaner.newSession("127.0.0.1:" + port, 1000, null));
        // With a 1000 ms timeout the connect wait ends after about a second and the handle is
        // closed before the throw; 5000 ms leaves room for that.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
