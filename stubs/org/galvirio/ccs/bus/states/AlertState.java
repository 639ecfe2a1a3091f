// Stand-in for the maker's alert severity enum, which no registry serves.
package org.galvirio.ccs.bus.states;

public enum AlertState {
    NOMINAL, WARNING, ALARM
}
