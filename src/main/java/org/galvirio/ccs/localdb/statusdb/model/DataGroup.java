/*
 * Maps a row of ccs_dataGroup, which names a group under an agent; findDataGroup selects by agent
 * name and group name together, and the mapping itself keeps only those two strings and a
 * generated key, with no link to any channel.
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
 * A named group of channels of an agent.
 */
@Entity
@Table(name = "ccs_dataGroup")
@NamedQuery(name = "findDataGroup", query = "from DataGroup where agentName = :agentName and groupName = :groupName")
public class DataGroup implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String agentName;
    private String groupName;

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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
