/*
 * Parses solr.xml once, in the constructor, and answers each lookup by evaluating a fixed XPath
 * expression against the stored DOM. Every getter goes through getStringValue, which compiles its
 * expression again on each call. The integer getters pass that text to Integer.parseInt, so a
 * missing or non-numeric element throws NumberFormatException. getHostName falls back to a local
 * IP address when the configured host text is blank.
 */
package com.elverel.app.searchservice;

import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Provides access to values in solr.xml from within /path/to/solr/dir.
 */
class SolrConfig {
    private static final String SOLR_CONFIG_FILENAME = "solr.xml";

    /**
     * Evaluating any of these as a string yields an empty string, not null, when the element is
     * absent; getHostName's blank check depends on this.
     */
    private static final String HOSTNAME_XPATH = "/solr/solrcloud/str[@name='host']/text()";
    private static final String PORT_XPATH = "/solr/solrcloud/int[@name='hostPort']/text()";
    private static final String CONTEXT_XPATH = "/solr/solrcloud/str[@name='hostContext']/text()";
    private static final String ZK_SESSION_TIMEOUT_XPATH =
            "/solr/solrcloud/int[@name='zkClientTimeout']/text()";

    private static final String LOCALHOST = "127.0.0.1";

    private final Log m_logger = LogFactory.getLog(getClass());

    private final XPathFactory m_xPathFactory = XPathFactory.newInstance();
    private final String m_workingDirectory;
    private Document m_doc = null;

    public SolrConfig(final String workingDirectory) throws Exception {
        m_workingDirectory = workingDirectory;
        String filePath = getSolrConfigurationFilePath();

        // try-with-resources closes the reader once parsing finishes, whether or not it succeeds.
        try (FileReader reader = new FileReader(filePath)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities or DTDs.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // m_doc is assigned only after a successful parse; any failure propagates out of the
            // constructor, so no instance exists with a null document.
            m_doc = db.parse(new InputSource(reader));
        }
    }

    /**
     * Gets hostname of this Solr instance.
     */
    public String getHostName() throws Exception {
        String hostname = getStringValue(HOSTNAME_XPATH);
        // isBlank treats an absent element, empty text and whitespace-only text the same, and each
        // of them triggers the IP address fallback.
        if (StringUtils.isBlank(hostname)) {
            hostname = getIPAddress();
        }
        return hostname;
    }

    /**
     * Gets port number of this Solr instance.
     */
    public int getPortNumber() throws Exception {
        return getIntValue(PORT_XPATH);
    }

    /**
     * Gets context name of this Solr instance.
     */
    public String getContextName() throws Exception {
        return getStringValue(CONTEXT_XPATH);
    }

    /**
     * Gets ZooKeeper session timeout of this instance.
     */
    public int getZooKeeperSessionTimeout() throws Exception {
        return getIntValue(ZK_SESSION_TIMEOUT_XPATH);
    }

    /**
     * Retrieves value for provided XPath expression.
     */
    private String getStringValue(final String path) throws Exception {
        XPath xpath = m_xPathFactory.newXPath();
        XPathExpression expression = xpath.compile(path);
        String value = (String) expression.evaluate(m_doc, XPathConstants.STRING);
        m_logger.debug("Configuration value from [" + path + "] was [ " + value + "].");

        return value;
    }

    /**
     * Retrieves integer value for provided XPath expression.
     */
    private int getIntValue(final String path) throws Exception {
        // parseInt does not trim, so whitespace around the number in solr.xml, such as " 8983",
        // throws NumberFormatException.
        return Integer.parseInt(getStringValue(path));
    }

    /**
     * Figures out location of solr.xml based on working directory.
     *
     * @return Fully qualified path to configuration file.
     */
    private String getSolrConfigurationFilePath() {
        // The path always uses a forward slash; for example, working directory /var/solr gives
        // /var/solr/solr.xml.
        String path = String.format("%s/%s", m_workingDirectory, SOLR_CONFIG_FILENAME);
        m_logger.debug("Solr configuration file [" + path + "].");

        return path;
    }

    /**
     * May still return 127.0.0.1 if a better host name object cannot be found.
     */
    private String getIPAddress() {
        String hostaddress;
        try {
            hostaddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            hostaddress = LOCALHOST;
        }

        if (LOCALHOST.equals(hostaddress)) {
            // couldn't get IP Address, look for a site local address instead.
            Enumeration<NetworkInterface> netInterfaces = null;
            try {
                netInterfaces = NetworkInterface.getNetworkInterfaces();
                while (netInterfaces.hasMoreElements()) {
                    NetworkInterface ni = netInterfaces.nextElement();
                    Enumeration<InetAddress> ips = ni.getInetAddresses();
                    while (ips.hasMoreElements()) {
                        InetAddress ip = ips.nextElement();
                        // Each site-local address (10/8, 172.16/12, 192.168/16) overwrites the
                        // previous one, so the last one in enumeration order wins.
                        if (ip.isSiteLocalAddress()) {
                            hostaddress = ip.getHostAddress();
                        }
                    }
                }
            } catch (Exception exc) {
                // A failure during the scan is logged, and the method returns whatever address it
                // has by then, or 127.0.0.1.
                m_logger.info("Error while looking for a better host name than 127.0.0.1", exc);
            }
        }

        return hostaddress;
    }
}
