/*
 * Maps a row of ccs_alertDesc, an alert known by the pair of agent name and alert id, which the
 * named query findAlertDesc matches on both fields together.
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
 * An alert that an agent can raise.
 */
@Entity
@Table(name = "ccs_alertDesc")
@NamedQuery(name = "findAlertDesc", query = "from AlertDesc where agentName = :agentName and alertId = :alertId")
public class AlertDesc implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String agentName;
    private String alertId;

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

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }
}
