package org.galvirio.ccs.localdb.statusdb.server;

/**
 * The type of data in the Trending data.
 *
 */
public enum TrendingDataType {

    /**
     * The raw data values are returned.
     */
    RAW,
    /**
     * The interval is split into bins and each bin has an average, min and max
     * computed.
     */
    STAT;

}
