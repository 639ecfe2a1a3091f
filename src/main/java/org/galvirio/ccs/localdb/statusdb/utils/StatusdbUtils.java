/*
 * Builds the Hibernate session factory of the status database from caller-supplied properties,
 * registering the nine entity classes listed so that their tables and named queries are known to
 * every session.
 */
package org.galvirio.ccs.localdb.statusdb.utils;

import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.galvirio.ccs.localdb.statusdb.model.AlertDesc;
import org.galvirio.ccs.localdb.statusdb.model.DataDesc;
import org.galvirio.ccs.localdb.statusdb.model.DataGroup;
import org.galvirio.ccs.localdb.statusdb.model.InnerStateDesc;
import org.galvirio.ccs.localdb.statusdb.model.PlotData;
import org.galvirio.ccs.localdb.statusdb.model.RawData;
import org.galvirio.ccs.localdb.statusdb.model.StateBundleDesc;
import org.galvirio.ccs.localdb.statusdb.model.StatData;
import org.galvirio.ccs.localdb.statusdb.model.StatDesc;

public class StatusdbUtils {

    /**
     * The status database's session factory, from Hibernate properties such as those of
     * statusPersister.properties.
     */
    public static SessionFactory getSessionFactory(Properties p) {
        // The properties carry the connection settings; they are added before the classes and
        // before the factory is built.
        Configuration configuration = new Configuration().addProperties(p);
        for (Class<?> entity : new Class<?>[]{DataDesc.class, RawData.class, StatDesc.class, StatData.class, PlotData.class,
            AlertDesc.class, InnerStateDesc.class, DataGroup.class, StateBundleDesc.class}) {
            configuration.addAnnotatedClass(entity);
        }
        // DataServer keeps the factory this returns and reuses it for every request.
        return configuration.buildSessionFactory();
    }
}
