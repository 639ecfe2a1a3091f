package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;

/**
 * Metadata of a channel in a TrendingResult. The EFD service has none to give.
 */
public class ChannelMetaData implements Serializable {

    private static final long serialVersionUID = 1L;
}
