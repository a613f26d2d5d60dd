/*
 * Deletes each core's data directory under the Solr working directory and skips cores whose
 * directory does not exist. The startup listener runs this only when the features.SearchIndexSync
 * property is not true.
 */
package com.elverel.app.searchservice;

import com.elverel.domain.solr.Core;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routine to delete the Solr data directories of all cores.
 */
class SolrCoreIndexRemover {
    private final Log m_logger = LogFactory.getLog(getClass());

    private static final String SOLR_DATA_DIR = "data";

    private final String m_workingDirectory;

    public SolrCoreIndexRemover(final String workingDirectory) {
        m_workingDirectory = workingDirectory;
    }

    /**
     * Removes all saved solr search indexes.
     */
    public void removeIndexes() throws Exception {

        // Let's delete it all.
        for (Core core : Core.values()) {
            File path = new File(getCoreIndexDirectory(core));
            if (path.exists()) {
                m_logger.info("Attemping to delete Solr Index directory [" + path.toString() + "].");
                // forceDelete removes the directory recursively and throws on failure; this stops
                // the loop and leaves the remaining cores untouched.
                FileUtils.forceDelete(path);
            }
        }
    }

    private String getCoreIndexDirectory(final Core core) {
        // For core TDE and working directory /solr, this gives /solr/TDE/data, so the whole data
        // directory is removed, not just its index subdirectory.
        return String.format("%s/%s/%s", m_workingDirectory, core.toString(), SOLR_DATA_DIR);
    }
}
