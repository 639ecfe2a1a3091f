/*
 * Package-private, serializable triple of component name, state name and value, each bound as an
 * XML attribute; the no-argument constructor lets JAXB create it when unmarshalling.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

class StateEvent implements Serializable {

    private static final long serialVersionUID = -8097310284159999623L;
    @XmlAttribute
    String componentName;
    @XmlAttribute
    String name;
    @XmlAttribute
    String value;

    StateEvent() {
    }

    StateEvent(String comp, String name, String value) {
        this.componentName = comp;
        this.name = name;
        this.value = value;
    }

}
