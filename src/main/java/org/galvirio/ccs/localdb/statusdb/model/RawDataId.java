/*
 * Composite key that pairs an id with a time; two keys are equal only when both values match, and
 * it is Serializable.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

public class RawDataId implements Serializable {

    private long id;

    private long time;

    /**
     * Leaves both id and time at 0 until the setters fill them.
     */
    public RawDataId() {
    }

    public RawDataId(long id, long time) {
        this.id = id;
        this.time = time;
    }

    @Override
    public int hashCode() {
        // Sums the two longs and truncates to int, so id 1, time 2 and id 2, time 1 both hash to
        // 3.
        return (int) (getId() + getTime());
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so it returns false.
        if (o instanceof RawDataId) {
            RawDataId rawId = (RawDataId) o;
            if (getId() == rawId.getId() && getTime() == rawId.getTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the time
     */
    public long getTime() {
        return time;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @param time the time to set
     */
    public void setTime(long time) {
        this.time = time;
    }
}
