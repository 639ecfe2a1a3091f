/*
 * Maps a row of ccs_dataDesc, one status channel, found by agent name and data name through
 * findDataDesc; DataServer loads it by id and joins the two names with a slash, so agent trendtest
 * and data Chiller/TempStage2Evap give the path trendtest/Chiller/TempStage2Evap.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A status channel. Its path is agentName/dataName.
 */
@Entity
@Table(name = "ccs_dataDesc")
@NamedQuery(name = "findDataDesc", query = "from DataDesc where agentName = :agentName and dataName = :dataName")
public class DataDesc implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String agentName;
    private String dataName;

    /**
     * The identity column fills the id when the row is inserted; RawData and StatDesc point at
     * this id through their dataDescId columns.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }
}
