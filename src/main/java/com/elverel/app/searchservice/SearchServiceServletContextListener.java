package com.elverel.app.searchservice;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.elverel.domain.solr.Core;
import com.elverel.domain.solr.util.ZooKeeperStateCleaner;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.store.FSDirectory;
import org.apache.zookeeper.ZooKeeper;

/**
 * Little servlet hooked into initialization that clears out existing nodes for this host out of
 * ZooKeeper.
 * <p/>
 * Failures exit the process.
 */
public class SearchServiceServletContextListener implements ServletContextListener {

    private static final String SOLR_WORKING_DIRECTORY = "solr.solr.home";

    private final Log m_logger = LogFactory.getLog(getClass());
    private ZooKeeper m_zookeeper;
    private String m_workingDirectory;

    /**
     * Read once; if the property is unset the field is null and every path built from it starts
     * with "null".
     */
    public SearchServiceServletContextListener() {
        //Retrieving the workingDirectory
        m_workingDirectory = System.getProperty(SearchServiceServletContextListener.SOLR_WORKING_DIRECTORY);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        //Nothing to do here.
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Steps run in order and the first exception skips the rest: ZooKeeper connect, recovery
        // nodes, index removal or check, then the leader nodes and the wait.
        boolean forceExit = false;

        try {
            connect();
            removeLeaderInitiatedRecoveryNodes();
            // A missing property gives false, so indexes are deleted unless the value is "true" in
            // any case.
            final boolean enableReplicationFeature = Boolean.valueOf(System.getProperty("features.SearchIndexSync"));
            if (!enableReplicationFeature) {
                // remove index files
                removeSolrIndexFiles();
            } else {
                checkIndexHealth();
            }
            removeLeaderNodes();
        } catch (Exception exc) {
            // Any failure, including an unhealthy index, ends the process after the session is
            // closed.
            forceExit = true;

            m_logger.error("Exception raised during initialization. Process Exiting.", exc);
        } finally {
            //Close Connection.
            close();
        }

        // Exit. Leaving up a listener that doesn't work is bad,
        // and exiting is the only way to get the message out.
        if (forceExit) {
            // Runs after finally, so the session is closed first.
            System.exit(1);
        }
    }

    /**
     * Retries without limit; it only returns on success, or throws if the sleep is interrupted.
     */
    private void connect() throws Exception {
        int attempts = 0;

        final String zkHosts = System.getProperty("zkHost");
        m_logger.info(String.format("Attempting to connect to ensemble [%s].", zkHosts));

        // Waits start at 500 ms, grow by 1.5x with ±50% of the current wait as jitter, and are
        // capped at 10000 ms.
        ExponentialBackOff backoff = new ExponentialBackOff(500, 0.5, 1.5, 10000L);

        boolean connected = false;
        while (!connected) {
            attempts++;

            try {
                m_zookeeper = ZooKeeperStateCleaner.newSession(zkHosts, null, null);

                connected = true;
                m_logger.info(String.format("Connection completed for attempt [%d].", attempts));
            } catch (Exception exc) {
                // On any exception, sleep and try again.
                long waitTime = backoff.nextWaitMillis();

                m_logger.info(String.format(
                        "Exception while attempting to connect to zookeeper ensemble. Sleeping %d ms.",
                        waitTime), exc);

                Thread.sleep(waitTime);
            }
        }
    }

    /**
     * Close errors are only logged so they cannot replace the outcome of initialization.
     */
    private void close() {
        if (null != m_zookeeper) {
            try {
                m_logger.info("Closing ZooKeeper session.");
                m_zookeeper.close();
            } catch (Exception exe) {
                //Ignore.
                m_logger.warn("Exception while closing zookeeper session.", exe);
            }
        }
    }

    private void removeLeaderNodes() throws Exception {
        LeaderNodeRemover remover = new LeaderNodeRemover(m_zookeeper, m_workingDirectory);
        remover.processNodes();
    }

    private void removeLeaderInitiatedRecoveryNodes() throws Exception {
        LeaderInitiatedRecoveryNodeRemover remover = new LeaderInitiatedRecoveryNodeRemover(
                m_zookeeper, m_workingDirectory);
        remover.removeNodes();
    }

    private void removeSolrIndexFiles() throws Exception {
        SolrCoreIndexRemover remover = new SolrCoreIndexRemover(m_workingDirectory);
        remover.removeIndexes();
    }

    /**
     * Controlling class that slowly backs off on retry attempts.
     */
    static class ExponentialBackOff {

        // Time in MS to wait for next retry.
        long m_currentWait;

        // Growth of wait time.
        //
        //  Example: 1.5 means waitTime = 1.5 * waitTime.
        double m_incrementMultiplier;

        // Randomization of wait time.
        //
        //  Example: 0.5 means that rather than waiting 500 ms next call, could wait 250 - 750ms.
        double m_randomization;

        // Max amount of time in MS to wait.
        long m_maxWait;

        /**
         * @param initialWait          Initial amount of time in ms to wait for next retry.
         * @param randomization        Percentage to randomize retry wait time.
         * @param incrementMultiplier  How fast to increment the wait time.
         * @param maxWait              Max time in MS to wait.
         */
        ExponentialBackOff(final long initialWait, final double randomization,
                final double incrementMultiplier, final long maxWait) {

            // Enforced: initialWait >= 1, randomization in (0, 1], incrementMultiplier >= 1,
            // maxWait >= 0.
            if (initialWait < 1) {
                throw new IllegalArgumentException("Initial wait time must be greater than 0.");
            }
            if (randomization <= 0.0 || randomization > 1) {
                throw new IllegalArgumentException("Randomization must be between 0 and 1.");
            }
            if (incrementMultiplier < 1) {
                throw new IllegalArgumentException("Incrementation Multiplier must be greater than 1.");
            }
            if (maxWait < 0) {
                throw new IllegalArgumentException("Max wait time must be greater than 1.");
            }

            m_currentWait = initialWait;
            m_randomization = randomization;
            m_incrementMultiplier = incrementMultiplier;
            m_maxWait = maxWait;
        }

        /**
         * Gives next wait time and increments wait time.
         */
        long nextWaitMillis() {
            // The first call returns initialWait without jitter.
            long returnValue = m_currentWait;

            incrementWaitTime();

            return returnValue;
        }

        /**
         * Increments wait time, capped at the max wait time.
         */
        void incrementWaitTime() {
            // Growth stops only after the wait has exactly reached the cap.
            if (m_currentWait == m_maxWait) {
                return;
            }

            long newWaitTime = (long) (m_currentWait * m_incrementMultiplier);

            // Apply randomization to increment.
            double diff = m_randomization * m_currentWait;
            double min = newWaitTime - diff;
            double max = newWaitTime + diff;
            // Uniform in [min, max - 1). For example, current 500 gives new 750 and diff 250, so
            // the result is 500 to 998.
            newWaitTime = (long) (min + (Math.random() * (max - (min + 1))));

            // The cap is applied after the jitter, so the cap itself is never exceeded.
            m_currentWait = newWaitTime > m_maxWait ? m_maxWait : newWaitTime;
        }
    }

    /**
     * Checks all cores for valid index by using Lucene's Index File Check.
     * <p>
     * Throws if the index of any core could not be validated.
     */
    private void checkIndexHealth() throws Exception {
        // Every core is checked before throwing, so the message lists all failed cores.
        Set<Core> failedCores = Sets.newHashSet();
        for (Core core : Core.values()) {
            // Index directory of the core.
            Path corePath = Paths.get(m_workingDirectory, core.toString(), "data", "index");

            // Checks <solr home>/<core>/data/index.
            FSDirectory directory = FSDirectory.open(corePath.toFile());
            CheckIndex checker = new CheckIndex(directory);
            // Fail fast on the first problem found.
            checker.setFailFast(true);
            CheckIndex.Status status = null;
            // A missing index counts as healthy and is skipped; any other exception marks the core
            // failed.
            try {
                status = checker.checkIndex();

            } catch (FileNotFoundException fnfEx) {
                // this should indicate that there is no index to be checked
                m_logger.info("No index found for Core : " + core.toString() + ".");
                continue;
            } catch (Exception ex) {
                m_logger.error(String.format(
                        "Core %s in directory [%s] raised an exception during status check." +
                                " Assuming it's unhealthy.", core.toString(), corePath.toString()), ex);
                failedCores.add(core);
                continue;
            } finally {
                directory.close();
            }
            if (!status.clean) {
                m_logger.error(String.format(
                        "Core %s in directory %s was not clean. Version mismatch [%b]. Able to open " +
                        "segments file [%b]. Missing segments [%b]. Missing segments version [%b]. " +
                        "Valid counter [%b]. Number of segments [%d] bad segments [%d]. ",
                        core.toString(), corePath.toString(), status.toolOutOfDate, status.cantOpenSegments,
                        status.missingSegments, status.missingSegmentVersion, status.validCounter,
                        status.numSegments, status.numBadSegments));
                failedCores.add(core);
            }
        }
        // The exception reaches contextInitialized, which exits the process.
        if (failedCores.size() > 0) {
            throw new Exception(String.format(
                    "We were unable to validate the index for core(s) [%s]. This indicates an index file was not closed cleanly. Stop and rebuild the search index by running 'tabadmin reindex' to resolve.",
                    Joiner.on(", ").join(failedCores)));
        }
    }
}
