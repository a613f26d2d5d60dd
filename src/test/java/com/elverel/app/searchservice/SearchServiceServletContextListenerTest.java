/*
 * Runs SearchServiceServletContextListener end to end against an in-process ZooKeeper server and a
 * temporary Solr home, and checks its effects through a separate session: which of this host's
 * nodes it deletes, whether it removes or keeps the index, how it waits on a leader node and on an
 * absent ensemble, and its exit status on failure. setUp points the solr.solr.home and zkHost
 * system properties at a fresh home and server before each test and clears the feature flag.
 * Failure cases go through main in a child JVM.
 */
package com.elverel.app.searchservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elverel.domain.solr.util.LocalZooKeeperServer;
import com.elverel.domain.solr.util.ZooKeeperStateCleaner;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the listener as the container does, against a real ZooKeeper server and a temporary Solr
 * home whose solr.xml names this host searchhost:7210_search.
 */
public class SearchServiceServletContextListenerTest {
    /**
     * Paths under shard1 of collection TDE that the tests seed and inspect; this host's entries
     * carry searchhost:7210_search, built from solr.xml's host, port and context.
     */
    private static final String RECOVERY = "/collections/TDE/leader_initiated_recovery/shard1";
    private static final String ELECTION = "/collections/TDE/leader_elect/shard1/election";
    private static final String LEADER = "/collections/TDE/leaders/shard1";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private LocalZooKeeperServer m_server;
    private ZooKeeper m_zookeeper;
    private File m_home;

    /**
     * Started in a child JVM, so that the listener's exit does not end the tests.
     */
    public static void main(final String[] args) {
        // No servlet context event is passed; settings come only through system properties, which
        // runInChildJvm supplies as -D options.
        new SearchServiceServletContextListener().contextInitialized(null);
    }

    @Before
    public void setUp() throws Exception {
        m_server = new LocalZooKeeperServer(0, m_folder.newFolder());
        // Session used by the tests themselves to seed and check nodes; a null timeout means the
        // cleaner's 15 s default.
        m_zookeeper = ZooKeeperStateCleaner.newSession(m_server.getConnectString(), null, null);
        m_home = m_folder.newFolder();
        // Host searchhost, port 7210, context search and a 30000 ms client timeout; one test
        // rewrites it with 500.
        SolrConfigTest.writeSolrXml(m_home, "searchhost", 7210, 30000);
        System.setProperty("solr.solr.home", m_home.getPath());
        System.setProperty("zkHost", m_server.getConnectString());
        // System properties are global to the JVM, so a flag set to true by an earlier test would
        // otherwise carry over; each test starts with the feature off unless it sets it.
        System.clearProperty("features.SearchIndexSync");
    }

    @After
    public void tearDown() throws Exception {
        m_zookeeper.close();
        m_server.close();
    }

    /**
     * Creates missing ancestors first, recursively, as empty persistent nodes, because ZooKeeper
     * refuses to create a node whose parent is absent. Example: LEADER creates /collections,
     * /collections/TDE and /collections/TDE/leaders, then shard1 with the given data; for a
     * top-level node the parent string is empty and the recursion stops.
     */
    private void create(final String path, final String data, final CreateMode mode) throws Exception {
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (!parent.isEmpty() && null == m_zookeeper.exists(parent, false)) {
            create(parent, "", CreateMode.PERSISTENT);
        }
        m_zookeeper.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
    }

    /**
     * Writes a one-document index at home/TDE/data/index and returns that folder; closing the
     * writer commits it. A null analyzer is enough because a StringField is indexed without
     * analysis.
     */
    private File writeIndex() throws Exception {
        File index = Paths.get(m_home.getPath(), "TDE", "data", "index").toFile();
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(index),
                new IndexWriterConfig(Version.LUCENE_4_10_4, null))) {
            Document document = new Document();
            document.add(new StringField("id", "1", Field.Store.YES));
            writer.addDocument(document);
        }
        return index;
    }

    @Test
    public void startedFromWebXmlItCleansUpAndAnswersHealthChecks() throws Exception {
        // The recovery node for this host must be gone once Jetty has started the web app from
        // src/main/webapp and the health check answers.
        create(RECOVERY + "/searchhost:7210_search_TDE", "", CreateMode.PERSISTENT);
        // Port 0 lets Jetty pick a free port, read back from the connector after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + port + "/health").openConnection();

            // The health endpoint answers 200 with an empty body.
            assertEquals(200, connection.getResponseCode());
            assertEquals(0, connection.getInputStream().readAllBytes().length);
            assertNull(m_zookeeper.exists(RECOVERY + "/searchhost:7210_search_TDE", false));
        } finally {
            server.stop();
        }
    }

    @Test
    public void featureOffRemovesThisHostsNodesAndIndexData() throws Exception {
        // One recovery and one election node each for this host and another; this host's election
        // node is spelled SearchHost, and it too is expected gone, so the match ignores case.
        create(RECOVERY + "/searchhost:7210_search_TDE", "", CreateMode.PERSISTENT);
        create(RECOVERY + "/otherhost:7210_search_TDE", "", CreateMode.PERSISTENT);
        // PERSISTENT_SEQUENTIAL appends a ten-digit counter per parent, so this first child
        // becomes 72-otherhost:7210_search-n_0000000000, the name asserted below.
        create(ELECTION + "/72-otherhost:7210_search-n_", "", CreateMode.PERSISTENT_SEQUENTIAL);
        create(ELECTION + "/73-SearchHost:7210_search-n_", "", CreateMode.PERSISTENT_SEQUENTIAL);
        // Keeps the data folder, the index's parent, so the check covers the whole folder and not
        // just the index.
        File data = writeIndex().getParentFile();

        new SearchServiceServletContextListener().contextInitialized(null);

        assertNull(m_zookeeper.exists(RECOVERY + "/searchhost:7210_search_TDE", false));
        assertNotNull(m_zookeeper.exists(RECOVERY + "/otherhost:7210_search_TDE", false));
        assertEquals(Arrays.asList("72-otherhost:7210_search-n_0000000000"), m_zookeeper.getChildren(ELECTION, false));
        assertFalse(data.exists());
    }

    @Test
    public void featureOnKeepsACleanIndexAndSkipsAMissingOneThenGoesOn() throws Exception {
        // With the feature on, the first run finds no index and must still go on and remove this
        // host's election node; the second finds a valid index and must leave it in place.
        System.setProperty("features.SearchIndexSync", "true");
        create(ELECTION + "/73-searchhost:7210_search-n_", "", CreateMode.PERSISTENT_SEQUENTIAL);
        new SearchServiceServletContextListener().contextInitialized(null);
        assertEquals(0, m_zookeeper.getChildren(ELECTION, false).size());

        File index = writeIndex();
        create(ELECTION + "/74-searchhost:7210_search-n_", "", CreateMode.PERSISTENT_SEQUENTIAL);
        new SearchServiceServletContextListener().contextInitialized(null);
        assertEquals(0, m_zookeeper.getChildren(ELECTION, false).size());
        // segments.gen is written by Lucene 4 at commit, so its presence shows the index was kept.
        assertTrue(new File(index, "segments.gen").exists());
    }

    @Test
    public void startUpWaitsUntilTheLeaderNodeOfThisHostChanges() throws Exception {
        // The leader node names this host; the listener runs on its own thread because it is
        // expected to block until this data changes.
        create(LEADER, "{\"node_name\":\"searchhost:7210_search\"}", CreateMode.PERSISTENT);
        Thread startUp = new Thread(() -> new SearchServiceServletContextListener().contextInitialized(null));
        startUp.start();

        Thread.sleep(2000);
        assertTrue(startUp.isAlive());
        // The client timeout from setUp is 30000 ms, longer than the 10 s join, so a thread that
        // ends shows the changed data ended the wait, not the timeout.
        m_zookeeper.setData(LEADER, "{\"node_name\":\"otherhost:7210_search\"}".getBytes(StandardCharsets.UTF_8), -1);
        startUp.join(10000);
        assertFalse(startUp.isAlive());
    }

    @Test
    public void leaderWaitEndsAfterTheClientTimeout() throws Exception {
        // Rewrites solr.xml with a 500 ms client timeout while the leader still names this host,
        // so only the timeout can end the wait; the call runs on the test thread.
        SolrConfigTest.writeSolrXml(m_home, "searchhost", 7210, 500);
        create(LEADER, "{\"node_name\":\"searchhost:7210_search\"}", CreateMode.PERSISTENT);
        long start = System.currentTimeMillis();

        new SearchServiceServletContextListener().contextInitialized(null);

        long elapsed = System.currentTimeMillis() - start;
        // At least 500 ms shows it waited; under 10 s shows the 500 ms value, not setUp's 30000,
        // bounded the wait.
        assertTrue(elapsed >= 500 && elapsed < 10000);
    }

    @Test
    public void connectRetriesUntilTheEnsembleAnswers() throws Exception {
        int port;
        // Takes a free port and releases it, so zkHost points where nothing listens yet.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("zkHost", "127.0.0.1:" + port);
        Thread startUp = new Thread(() -> new SearchServiceServletContextListener().contextInitialized(null));
        startUp.start();

        // The first attempt gives up after the session's default 15 s; the next one connects.
        Thread.sleep(16000);
        // Still alive after the first attempt timed out shows the listener retries instead of
        // ending start-up.
        assertTrue(startUp.isAlive());
        // A server started on that same port lets a later attempt connect, which must end start-up
        // within ten seconds.
        try (LocalZooKeeperServer late = new LocalZooKeeperServer(port, m_folder.newFolder())) {
            startUp.join(10000);
            assertFalse(startUp.isAlive());
        }
    }

    /**
     * Runs the listener in a child JVM and returns its exit status; output goes to the given file.
     */
    private int runInChildJvm(final String feature, final File output) throws Exception {
        // Launches the current java binary with the same class path and this class as main class,
        // passing the home, the server and the feature flag as system properties.
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dsolr.solr.home=" + m_home.getPath(), "-DzkHost=" + m_server.getConnectString(),
                "-Dfeatures.SearchIndexSync=" + feature, getClass().getName())
                .redirectErrorStream(true).redirectOutput(output).start();
        // Blocks until the child exits and returns its status; redirectOutput truncates the file,
        // so each run's log holds only that run's output.
        return process.waitFor();
    }

    @Test
    public void failuresEndTheProcessWithStatusOne() throws Exception {
        File output = m_folder.newFile();

        // A broken index with the feature on.
        File index = writeIndex();
        // Eight bytes are overwritten in the middle of the largest index file so that the index
        // fails validation with the feature on.
        File largest = Arrays.stream(index.listFiles()).max(Comparator.comparingLong(File::length)).get();
        try (RandomAccessFile file = new RandomAccessFile(largest, "rw")) {
            file.seek(file.length() / 2);
            file.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
        assertEquals(1, runInChildJvm("true", output));
        String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // The log must show both the validation failure naming core TDE and that the ZooKeeper
        // session was closed before exit.
        assertTrue(log.contains("unable to validate the index for core(s) [TDE]"));
        assertTrue(log.contains("Closing ZooKeeper session."));

        // No solr.xml.
        new File(m_home, "solr.xml").delete();
        // With solr.xml deleted the child fails during initialization even with the feature off,
        // and still exits with 1.
        assertEquals(1, runInChildJvm("false", output));
        log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Exception raised during initialization. Process Exiting."));
    }
}
