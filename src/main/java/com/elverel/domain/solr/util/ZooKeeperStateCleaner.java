package com.elverel.domain.solr.util;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;

/**
 * Opens ZooKeeper sessions and deletes nodes on them.
 */
public class ZooKeeperStateCleaner {
    // Session timeout, and time to wait for the connection, when none is given.
    private static final int DEFAULT_SESSION_TIMEOUT_MILLIS = 15000;

    private final Log m_logger = LogFactory.getLog(getClass());

    private final ZooKeeper m_zookeeper;

    /**
     * The session stays open; its owner closes it.
     */
    public ZooKeeperStateCleaner(final ZooKeeper zookeeper) {
        m_zookeeper = zookeeper;
    }

    /**
     * Returns a session once it is connected. Throws, after closing the handle, when the ensemble
     * does not answer within the session timeout.
     */
    public static ZooKeeper newSession(final String connectString, final Integer sessionTimeoutMillis,
            final Watcher watcher) throws Exception {
        final int timeout = null == sessionTimeoutMillis ? DEFAULT_SESSION_TIMEOUT_MILLIS : sessionTimeoutMillis;
        final CountDownLatch connected = new CountDownLatch(1);

        ZooKeeper zookeeper = new ZooKeeper(connectString, timeout, event -> {
            if (Watcher.Event.KeeperState.SyncConnected == event.getState()) {
                connected.countDown();
            }
            if (null != watcher) {
                watcher.process(event);
            }
        });

        if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
            zookeeper.close();
            throw new TimeoutException(String.format(
                    "No answer from ensemble [%s] within %d ms.", connectString, timeout));
        }
        return zookeeper;
    }

    /**
     * Deletes each node; one that does not exist is skipped. Null version: any version. Null
     * recursive: the node alone.
     */
    public void deleteNodes(final List<String> paths, final Integer version, final Boolean recursive)
            throws Exception {
        for (String path : paths) {
            try {
                if (Boolean.TRUE.equals(recursive)) {
                    ZKUtil.deleteRecursive(m_zookeeper, path);
                } else {
                    m_zookeeper.delete(path, null == version ? -1 : version);
                }
                m_logger.info("Deleted ZooKeeper node [" + path + "].");
            } catch (KeeperException.NoNodeException ex) {
                m_logger.info("ZooKeeper node [" + path + "] does not exist, skipping it.");
            }
        }
    }
}
