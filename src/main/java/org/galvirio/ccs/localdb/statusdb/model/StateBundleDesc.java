/*
 * Maps a row of ccs_stateBundleDesc, an agent's bundle of state classes stored as one string;
 * findStateBundleDesc compares that whole string for equality, so the same classes written in
 * another order form a different row.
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
 * The set of state classes that make up an agent's state bundle.
 */
@Entity
@Table(name = "ccs_stateBundleDesc")
@NamedQuery(name = "findStateBundleDesc", query = "from StateBundleDesc where agentName = :agentName and stateClasses = :stateClasses")
public class StateBundleDesc implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String agentName;
    private String stateClasses;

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

    public String getStateClasses() {
        return stateClasses;
    }

    public void setStateClasses(String stateClasses) {
        this.stateClasses = stateClasses;
    }
}
