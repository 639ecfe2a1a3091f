/*
 * JPA entity for an agent state change, adding a stored previous state and exposing the message's
 * own agent state as the new state.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class StateChangeNotificationData extends StatusMessageData {
    private static final long serialVersionUID = 634282908394L;
    
    private AgentState oldState;

    /**
     * Mapped on the getter and loaded lazily, so the old state is fetched on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    public AgentState getOldState() {
        return oldState;
    }

    public void setOldState(AgentState data) {
        this.oldState = data;
    }

    /**
     * Not persisted; it returns the inherited agent state.
     */
    @Transient
    public AgentState getNewState() {
        return getAgentState();
    }
}
