/*
 * Checks that SolrConfig reads host, port, context name and ZooKeeper session timeout from
 * solr.xml under the given home, and how it treats a blank host and an absent port. writeSolrXml
 * also builds the Solr home for the listener test.
 */
package com.elverel.app.searchservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolrConfigTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Writes <home>/solr.xml; a null port leaves hostPort out.
     */
    static void writeSolrXml(final File home, final String host, final Integer port, final int zkClientTimeout)
            throws Exception {
        // Port 7210 yields an int element named hostPort with value 7210; null leaves the element
        // out, after which getPortNumber is expected to throw NumberFormatException.
        String portElement = null == port ? "" : "<int name=\"hostPort\">" + port + "</int>";
        // Files.write truncates an existing file, so calling this again replaces the whole
        // solr.xml, which is how a test changes the timeout.
        Files.write(new File(home, "solr.xml").toPath(), String.format(
                "<solr><solrcloud><str name=\"host\">%s</str>%s<str name=\"hostContext\">search</str>"
                        + "<int name=\"zkClientTimeout\">%d</int></solrcloud></solr>",
                host, portElement, zkClientTimeout).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void valuesAreReadFromSolrXml() throws Exception {
        writeSolrXml(m_folder.getRoot(), "searchhost", 7210, 15000);
        SolrConfig config = new SolrConfig(m_folder.getRoot().getPath());

        assertEquals("searchhost", config.getHostName());
        assertEquals(7210, config.getPortNumber());
        assertEquals("search", config.getContextName());
        assertEquals(15000, config.getZooKeeperSessionTimeout());
    }

    @Test
    public void blankHostFallsBackToAnAddressAndMissingNumberThrows() throws Exception {
        writeSolrXml(m_folder.getRoot(), " ", null, 15000);
        SolrConfig config = new SolrConfig(m_folder.getRoot().getPath());

        // Only a non-blank result is checked, not which address comes back.
        assertFalse(config.getHostName().isBlank());
        assertThrows(NumberFormatException.class, config::getPortNumber);
    }
}
