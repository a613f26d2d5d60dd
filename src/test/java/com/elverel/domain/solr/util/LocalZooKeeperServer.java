/*
 * Starts a standalone ZooKeeper server inside the test JVM for tests to connect to, and stops it
 * on close; one directory holds both snapshots and the transaction log.
 */
package com.elverel.domain.solr.util;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server, in process, on loopback; port 0 picks a free port.
 */
public class LocalZooKeeperServer implements AutoCloseable {
    private final ServerCnxnFactory m_factory;

    public LocalZooKeeperServer(final int port, final File dataDirectory) throws Exception {
        // Listens on loopback only with up to 60 client connections; getConnectString reads back
        // the bound port, needed when 0 was passed.
        m_factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 60);
        // 2000 is the server tick time in milliseconds.
        m_factory.startup(new ZooKeeperServer(dataDirectory, dataDirectory, 2000));
    }

    public String getConnectString() {
        return "127.0.0.1:" + m_factory.getLocalPort();
    }

    @Override
    public void close() {
        m_factory.shutdown();
    }
}
