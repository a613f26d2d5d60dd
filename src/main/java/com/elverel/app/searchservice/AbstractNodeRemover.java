/*
 * Shared base for the ZooKeeper cleanup routines. The constructor stores an open ZooKeeper session
 * and loads solr.xml from the working directory into a SolrConfig, which subclasses use to build
 * this host's node paths. deleteNodes passes a list of those paths to ZooKeeperStateCleaner.
 */
package com.elverel.app.searchservice;

import com.elverel.domain.solr.util.ZooKeeperStateCleaner;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.ZooKeeper;

/**
 * Base class for ZooKeeper cleanup code.
 */
abstract class AbstractNodeRemover {
    private final Log m_logger = LogFactory.getLog(getClass());

    protected final ZooKeeper m_zookeeper;
    protected final SolrConfig m_config;

    public AbstractNodeRemover(final ZooKeeper zookeeper, final String workingDirectory)
            throws Exception {
        m_zookeeper = zookeeper;
        m_logger.info("Loading Solr configuration from [" + workingDirectory + "].");
        // If solr.xml is missing or cannot be parsed, construction fails before any node is
        // touched.
        m_config = new SolrConfig(workingDirectory);
    }

    protected void deleteNodes(final List<String> zkNodesForDeletion) throws Exception {
        ZooKeeperStateCleaner cleaner = new ZooKeeperStateCleaner(m_zookeeper);
        cleaner.deleteNodes(zkNodesForDeletion, null, null);
    }
}
