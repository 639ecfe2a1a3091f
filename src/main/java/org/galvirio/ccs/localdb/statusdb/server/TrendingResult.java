/*
 * Holds a trending result as a list of channel metadata plus an array of TrendingData, bound
 * through getter/setter pairs. propOrder writes the metadata first: one "channelmetadata" wrapper
 * with a "channelmetadatavalue" child per item, then one unwrapped "trendingdata" element per
 * array entry.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"channelMetadata", "trendingDataArray"})
public class TrendingResult implements Serializable {

    private static final long serialVersionUID = -9190104203327430671L;

    List<ChannelMetaData> metadata;
    TrendingData[] data;

    @XmlElementWrapper(name = "channelmetadata")
    @XmlElement(name = "channelmetadatavalue")
    public List<ChannelMetaData> getChannelMetadata() {
        return metadata;
    }

    public void setChannelMetadata(List<ChannelMetaData> list) {
        metadata = list;
    }

    @XmlElement(name = "trendingdata")
    public TrendingData[] getTrendingDataArray() {
        return data;
    }

    public void setTrendingDataArray(TrendingData[] data) {
        this.data = data;
    }

}
