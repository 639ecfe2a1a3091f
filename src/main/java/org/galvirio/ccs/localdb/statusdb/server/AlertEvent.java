/*
 * Serializable, JAXB-bound record of one alert occurrence: its alert id, time, severity, cause and
 * whether it has been cleared. AlertEventList wraps many events under an "alertevents" root. With
 * access type NONE only the annotated fields are bound, so the getters add no extra XML elements.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.galvirio.ccs.bus.states.AlertState;

@XmlRootElement(name = "alertevent")
@XmlAccessorType(XmlAccessType.NONE)
public class AlertEvent implements Serializable {

    private static final long serialVersionUID = 1674716707019828119L;
    @XmlElement(name = "alertid")
    private String alertId;
    @XmlElement(name = "time")
    private long time;
    @XmlElement(name = "severity")
    private AlertState severity;
    @XmlElement(name = "cause")
    private String cause;
    @XmlElement(name = "cleared")
    private boolean cleared;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling; every field
     * keeps its default until it is filled from XML.
     */
    public AlertEvent() {

    }

    /**
     * cleared is not a parameter, so a new event starts uncleared until setCleared is called.
     */
    public AlertEvent(String alertId, long time, AlertState severity, String cause) {
        this.alertId = alertId;
        this.time = time;
        this.severity = severity;
        this.cause = cause;
    }

    public String getAlertId() {
        return alertId;
    }

    public long getTime() {
        return time;
    }

    public AlertState getSeverity() {
        return severity;
    }

    public String getCause() {
        return cause;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    @XmlRootElement(name = "alertevents")
    public static class AlertEventList {

        @XmlElement(name = "alertevent")
        public List<AlertEvent> list;

        public AlertEventList() {
        }

        public AlertEventList(List<AlertEvent> l) {
            this.list = l;
        }
    }
}
