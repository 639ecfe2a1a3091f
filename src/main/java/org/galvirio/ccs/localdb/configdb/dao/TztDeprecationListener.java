/*
 * Records the latest subsystem description and config profile passed to the deprecation callbacks
 * so callers can read them back afterwards; each getter returns null until its matching callback
 * has run.
 */
package org.galvirio.ccs.localdb.configdb.dao;

import org.galvirio.ccs.localdb.configdb.model.ConfigProfile;
import org.galvirio.ccs.localdb.configdb.model.DeprecationListener;
import org.galvirio.ccs.localdb.configdb.model.SubsystemDescription;

public class TztDeprecationListener implements DeprecationListener {

    SubsystemDescription lastDeprecatedDescription;
    ConfigProfile lastConfigProfile;
    
    public SubsystemDescription getLastDeprecatedDescription() {
        return lastDeprecatedDescription;
    }

    public ConfigProfile getLastConfigProfile() {
        return lastConfigProfile;
    }
    
    @Override
    public void subsystemDeprecating(SubsystemDescription description) {
        // Each call overwrites the previous value, so only the most recent deprecation is kept.
        lastDeprecatedDescription = description;
    }

    @Override
    public void configProfileDeprecating(ConfigProfile profile) {
        lastConfigProfile = profile;
    }
}
