/*
 * Holds one channel's result for the XML reply: its id and path as attributes and its
 * TrendingResult as a trendingresult element.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The trending data of one channel, as one element of Datas.
 */
public class Data implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlAttribute
    long id;
    @XmlAttribute
    String path;
    @XmlElement(name = "trendingresult")
    TrendingResult trendingResult;

    /**
     * JAXB needs this no-argument constructor to build the object when unmarshalling.
     */
    Data() {
    }

    Data(long id, String path, TrendingResult trendingResult) {
        this.id = id;
        this.path = path;
        this.trendingResult = trendingResult;
    }
}
