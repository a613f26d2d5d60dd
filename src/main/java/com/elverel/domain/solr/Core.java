package com.elverel.domain.solr;

/**
 * The Solr cores of this search service. The name is the core's folder in the Solr home and its
 * collection in ZooKeeper, e.g. /collections/TDE.
 */
public enum Core {
    TDE
}
