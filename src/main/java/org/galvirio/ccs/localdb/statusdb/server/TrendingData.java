package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One row of trending data. A raw row has its time and value; a stat row is one bin, whose time is
 * its start and whose value is its mean, and adds its end, rms, min and max.
 */
public class TrendingData implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlAttribute
    long time;
    @XmlAttribute
    double value;
    @XmlAttribute
    Long tmax;
    @XmlAttribute
    Double rms;
    @XmlAttribute
    Double min;
    @XmlAttribute
    Double max;

    TrendingData() {
    }

    TrendingData(long time, double value) {
        this.time = time;
        this.value = value;
    }

    TrendingData(DataServer.StatEntry e) {
        this(e.minTime, e.mean);
        tmax = e.maxTime;
        rms = e.stddev;
        min = e.min;
        max = e.max;
    }
}
