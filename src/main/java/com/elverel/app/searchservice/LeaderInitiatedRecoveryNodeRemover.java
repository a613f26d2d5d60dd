package com.elverel.app.searchservice;

import com.google.common.collect.Lists;
import com.elverel.domain.solr.Core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.ZooKeeper;

/**
 * Routine to delete the Leader Initiated Recovery ZooKeeper nodes of this host.
 */
class LeaderInitiatedRecoveryNodeRemover extends AbstractNodeRemover {
    private final Log m_logger = LogFactory.getLog(getClass());

    // Solr Collections.
    static final String COLLECTIONS_NODE_PATH = "collections";

    // LIR Node Names.
    static final String LEADER_INITIATED_RECOVERY_NODE_PATH = "leader_initiated_recovery";

    // SHARD Node Names.
    static final String SHARD_NODE_PATH = "shard1";

    // Used when creating the znode.
    private String m_hostIdentifier = String
            .format("%s:%d", m_config.getHostName(), m_config.getPortNumber());
    private String m_contextIdentifier;

    /**
     * m_hostIdentifier is initialized after super() returns, so m_config is already loaded when
     * its initializer runs.
     */
    public LeaderInitiatedRecoveryNodeRemover(final ZooKeeper zookeeper, final String workingDirectory)
            throws Exception {
        super(zookeeper, workingDirectory);

        m_logger.debug("Solr Host Identifier [" + m_hostIdentifier + "].");

        // The path uses the context name and the core name; they are expected to match, but both
        // are written as configured.
        m_contextIdentifier = m_config.getContextName();
        m_logger.debug("Solr Context Identifier [" + m_contextIdentifier + "].");
    }

    /**
     * Executes the cleanup that removes the state associated with LeaderInitiatedRecovery for this
     * host.
     */
    public void removeNodes() throws Exception {
        //Build up list of all Leader Initiated ZooKeeper Nodes for this host.
        List<String> zkNodesForDeletion = Lists.newArrayList();
        // Builds one path per core whether or not the node exists, e.g.
        // /collections/TDE/leader_initiated_recovery/shard1/searchhost:7210_tableau_TDE.
        for (Core core : Core.values()) {
            zkNodesForDeletion.add(buildNodeName(core));
        }

        // Delete them.
        deleteNodes(zkNodesForDeletion);
    }

    /**
     * Based on how Node Names are formed in Solr code.
     */
    private String buildNodeName(final Core core) {
        // Just delete our own host.
        //
        // Node pattern is:
        //  /collections/$collection_name/leader_initiated_recovery/shard1/$hostname:$port_$context_name
        //
        // Example:
        //  /collections/TDE/leader_initiated_recovery/shard1/searchhost:7210_tableau_TDE
        //
        // Note: Context and Collection names end up being the same.
        return String.format(
                "/%s/%s/%s/%s/%s_%s_%s", COLLECTIONS_NODE_PATH, core.toString(), LEADER_INITIATED_RECOVERY_NODE_PATH,
                SHARD_NODE_PATH, m_hostIdentifier, m_contextIdentifier, core.toString());
    }
}
