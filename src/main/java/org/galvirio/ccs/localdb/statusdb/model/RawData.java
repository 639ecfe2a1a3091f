/*
 * Maps one stored value of a channel in ccs_rawData, keyed by the id and time pair that RawDataId
 * carries; the value sits in doubleData or stringData, both nullable, and the channel is reached
 * through dataDescId.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One value of a channel. The table is range partitioned on time by BackupUtils, and partitioned
 * tables take no foreign keys.
 */
@Entity
@Table(name = "ccs_rawData")
@IdClass(RawDataId.class)
public class RawData implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private long time;
    private Double doubleData;
    private String stringData;
    private DataDesc dataDesc;

    @Id
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Id
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Double getDoubleData() {
        return doubleData;
    }

    public void setDoubleData(Double doubleData) {
        this.doubleData = doubleData;
    }

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    /**
     * NO_CONSTRAINT keeps Hibernate from emitting a foreign key in the schema it generates, while
     * the many-to-one still loads the DataDesc through dataDescId.
     */
    @ManyToOne
    @JoinColumn(name = "dataDescId", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    public DataDesc getDataDesc() {
        return dataDesc;
    }

    public void setDataDesc(DataDesc dataDesc) {
        this.dataDesc = dataDesc;
    }
}
