package com.elverel.app.searchservice;

import com.google.common.collect.Lists;
import com.elverel.domain.solr.Core;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Routine to delete this host's ZooKeeper leader election nodes in an ensemble.
 * Afterwards waits, up to the ZooKeeper session timeout, for leaders held by this host to change.
 */
class LeaderNodeRemover extends AbstractNodeRemover {
    // Solr Collections.
    static final String COLLECTIONS_NODE_PATH = "collections";

    // SHARD Node Names.
    static final String SHARD_NODE_PATH = "shard1";

    // Leader/Election Node Names.
    static final String LEADERS_NODE_PATH = "leaders";
    static final String LEADER_ELECT_NODE_PATH = "leader_elect";
    static final String ELECTION_NODE_PATH = "election";

    private final Log m_logger = LogFactory.getLog(getClass());
    /**
     * Lowercase host:port_context, e.g. "searchhost:7210_tableau_tde"; election child names and
     * leader data are lowercased before matching, so case differences in config never prevent a
     * match.
     */
    private final String m_instanceId;

    public LeaderNodeRemover(final ZooKeeper zookeeper, final String workingDirectory)
            throws Exception {
        super(zookeeper, workingDirectory);

        //This is Lowercase for matching convenience.
        m_instanceId = String
                .format("%s:%d_%s", m_config.getHostName(), m_config.getPortNumber(),
                        m_config.getContextName()).toLowerCase();
    }

    /**
     * Removes the leader election nodes of this host and waits for leaders to change.
     */
    public void processNodes() throws Exception {
        //Build up list of all Leader Election (child) Node for this host.
        List<String> zkNodesForDeletion = Lists.newArrayList();
        // Election nodes are deleted before the wait so that another replica can take over; the
        // wait then watches the leader nodes.
        for (Core core : Core.values()) {
            String leaderElectionNode = getLeaderElectionNodeName(core);
            // Null means there is no election path for this core or no child for this host, and
            // the core is skipped.
            if (null != leaderElectionNode) {
                zkNodesForDeletion.add(leaderElectionNode);
            }
        }

        // Delete them.
        deleteNodes(zkNodesForDeletion);

        // Wait for leaders to change.
        waitForLeaderChange();
    }

    /**
     * Based on how Election Node Names are formed in Solr code.
     *
     * @return Child election node name, null if one with matching suffix can't be found.
     */
    private String getLeaderElectionNodeName(final Core core) throws Exception {
        //Get path for Leaders Election.
        //Can't just predict the node name as it contains something like following: _n_0000000175
        String leaderElectionPath = buildLeaderElectionPathName(core);

        try {
            // No watcher is set; the list is read only once.
            List<String> electionNodes = m_zookeeper.getChildren(leaderElectionPath, null);

            for (String node : electionNodes) {
                // Matches by substring because the child name adds a sequence suffix; the first
                // matching child is returned.
                if (node.toLowerCase().contains(m_instanceId)) {
                    //Got it.
                    return String.format("%s/%s", leaderElectionPath, node);
                }
            }
        } catch (KeeperException ex) {
            // A missing election path is expected for cores that never ran; any other ZooKeeper
            // error propagates and aborts startup.
            if (ex instanceof KeeperException.NoNodeException) {
                // This basically just means the node did not exist this is ok.
                m_logger.info("No election for core " + core + ", skipping it.");
                return null;
            }
            throw ex; // Other errors continue to throw like normal.
        }

        // Election path exists but holds no child for this host.
        return null;
    }

    /**
     * Used to see when the current leader has changed.
     */
    class LeaderNodeChangeWatcher implements Watcher {
        Core m_core;
        CountDownLatch m_leaderChangedLatch;

        public LeaderNodeChangeWatcher(final Core core, final CountDownLatch latch) {
            m_core = core;
            m_leaderChangedLatch = latch;
        }

        /**
         * Trips once the leadership node in zookeeper is created, changed or deleted.
         */
        @Override
        public void process(final WatchedEvent event) {
            // Only node events count; session and connection events (type None) pass without
            // releasing the latch.
            if (Event.EventType.NodeCreated == event.getType() || Event.EventType.NodeDataChanged == event
                    .getType() || Event.EventType.NodeDeleted == event.getType()) {
                // New Leader elected.
                m_logger.info("Change event for leader of " + m_core
                        + ". Assuming this means a new leader.");
                // The latch starts at 1, so the first qualifying event releases the waiter and
                // later events change nothing.
                m_leaderChangedLatch.countDown();
            }
        }

    }

    /**
     * Used to wait for a leader change of a core when the old leader went down.
     */
    class CoreAndLatchContainer {
        Core m_core;
        CountDownLatch m_latch;

        CoreAndLatchContainer(Core core, CountDownLatch latch) {
            m_core = core;
            m_latch = latch;
        }
    }

    /**
     * Waits for the leader of each core led by this machine to change. Returns once the changes
     * occur or the ZooKeeper session timeout elapses for each of them.
     */
    private void waitForLeaderChange() throws Exception {
        // Holds only cores whose current leader is this host.
        List<CoreAndLatchContainer> leaderChangedLatches = Lists.newArrayList();
        for (Core core : Core.values()) {
            //Build up list of watchers waiting for all for leader changes.
            String leaderPathName = buildLeaderPathName(core);

            CountDownLatch leaderChanged = new CountDownLatch(1);
            try {
                // getData also registers the one-shot watch, so a change after this read is not
                // missed. If the leader already moved before this read, the data no longer names
                // this host and no wait happens.
                byte[] data = m_zookeeper.getData(leaderPathName, new LeaderNodeChangeWatcher(core, leaderChanged), null);
                final String leaderData = new String(data, "UTF-8").toLowerCase();
                if (leaderData.contains(m_instanceId)) {
                    // Watcher added. Time to add latch.
                    m_logger.info("Leader for " + core + " was this machine. Waiting for it to change.");
                    leaderChangedLatches.add(new CoreAndLatchContainer(core, leaderChanged));
                } else {
                    m_logger.info("Leader for " + core + " was not this machine. Not waiting for it to change.");
                    // The watch stays registered; a later event only counts down a latch nobody
                    // waits on.
                    leaderChanged.countDown();
                }
            } catch (KeeperException ex) {
                if (ex instanceof KeeperException.NoNodeException) {
                    // This basically just means the node did not exist this is ok.
                    m_logger.info("No leader for core " + core + ", skipping it.");
                } else {
                    throw ex; // Other errors continue to throw like normal.
                }
            }
        }

        // Wait for all leader changes relevant.
        for (CoreAndLatchContainer container : leaderChangedLatches) {
            // The watcher may have fired before the wait begins.
            if (container.m_latch.getCount() == 0) {
                continue; // already changed.
            }

            // Waits are sequential, each up to the full zkClientTimeout in ms, e.g. two cores led
            // here and 15000 ms gives up to 30 s. A timeout is only logged, and startup continues.
            if (!container.m_latch.await(m_config.getZooKeeperSessionTimeout(), TimeUnit.MILLISECONDS)){
                m_logger.warn(String.format("Timeout while waiting for leader for %s to change. " +
                        "Server could become leader without election.", container.m_core));
            }
        }
    }

    /**
     * Collection name is the core name.
     */
    private String buildCollectionPath(final Core core) {
        //Note: Context and Collection names end up being the same.
        return String.format("/%s/%s", COLLECTIONS_NODE_PATH, core.toString());
    }

    /**
     * For example, /collections/TDE/leaders/shard1.
     */
    private String buildLeaderPathName(final Core core) {
        return String
                .format("%s/%s/%s", buildCollectionPath(core), LEADERS_NODE_PATH, SHARD_NODE_PATH);
    }

    /**
     * For example, /collections/TDE/leader_elect/shard1/election.
     */
    private String buildLeaderElectionPathName(final Core core) {
        return String.format("%s/%s/%s/%s", buildCollectionPath(core), LEADER_ELECT_NODE_PATH,
                SHARD_NODE_PATH, ELECTION_NODE_PATH);
    }
}
