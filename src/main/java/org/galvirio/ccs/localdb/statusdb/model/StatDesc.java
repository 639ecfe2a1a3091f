/*
 * Maps a row of ccs_statDesc, a bin width chosen for one channel's statistics; its StatData rows
 * hold the bins, and findStatDesc finds one by its DataDesc and width.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Binned statistics kept for a channel, one bin every timeBinWidth ms.
 */
@Entity
@Table(name = "ccs_statDesc")
@NamedQuery(name = "findStatDesc", query = "from StatDesc where dataDesc = :dataDesc and timeBinWidth = :timeBinWidth")
public class StatDesc implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private DataDesc dataDesc;
    /**
     * In milliseconds. DataServer uses the widest width not above (t2 - t1) / n: with a one-hour
     * window and n = 100 the limit is 36,000 ms, so among 10,000, 30,000 and 60,000 it picks
     * 30,000.
     */
    private long timeBinWidth;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(name = "dataDescId")
    public DataDesc getDataDesc() {
        return dataDesc;
    }

    public void setDataDesc(DataDesc dataDesc) {
        this.dataDesc = dataDesc;
    }

    public long getTimeBinWidth() {
        return timeBinWidth;
    }

    public void setTimeBinWidth(long timeBinWidth) {
        this.timeBinWidth = timeBinWidth;
    }
}
