/*
 * Base mapping shared by configuration profiles: identity, validity timestamps and names, with
 * subclasses supplying the id, the subsystem description and the configured parameters. A profile
 * counts as read-only as soon as it has a nonzero id. getValue looks up a parameter among the
 * configured values first and falls back to the default from the subsystem description, returning
 * null when the description does not know the parameter either. Failure reporting collects
 * configurations whose reconfiguration failure is set.
 */
package org.galvirio.ccs.localdb.configdb.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * A set of parameter configuration for one subsystem.<p> the associated
 * descriptions are immutable
 */
@MappedSuperclass
public abstract class ConfigProfile implements Serializable {

    private static final long serialVersionUID = 672642551238249224L;
    private long startTimestamp;
    /**
     * New profiles start open-ended with the same STILL_VALID marker that AConfigProfile demands
     * of its subsystem description.
     */
    private long endTimestamp = PackCst.STILL_VALID;
    private String subsystemName;
    private String tag;
    private String categoryName;
    private String configNameForCategory;
    private long previousConfigID;

    protected ConfigProfile() {
    }

    protected ConfigProfile(String subsystemName, String tag, String categoryName, String configName) {
        this.subsystemName = subsystemName;
        this.tag = tag;
        this.categoryName = categoryName;
        configNameForCategory = configName;
    }

    public abstract long getId();

    protected abstract void setId(long id);

    public abstract SubsystemDescription getSubsystemDescription();

    public abstract Set< ? extends ParameterConfiguration> getModifiedParameters();

    /**
     * Id 0 means not yet persisted; with any other id the subclasses' add and remove methods throw
     * ImmutableStateException.
     */
    public boolean isReadOnly() {
        return getId() != 0;
    }

    /**
     * The name column is derived from category and config name; for example category "motor" with
     * config "fast" gives "motor:fast".
     */
    @Column(name = "name")
    @Access(AccessType.PROPERTY)
    public String getName() {
        return getCategoryName() + ":" + getConfigName();
    }

    /**
     * The value Hibernate passes in is discarded, so the name is always recomputed from the
     * fields.
     */
    public void setName(String name) {
        // jpa mandatory
    }

    /**
     * @return the subsystemName
     */
    public String getSubsystemName() {
        return subsystemName;
    }

    /**
     * @param subsystemName the subsystemName to set
     */
    public void setSubsystemName(String subsystemName) {
        // Only fills in a missing or empty name; once a name is set, later calls leave it
        // unchanged.
        if (this.subsystemName == null || "".equals(this.subsystemName)) {
            this.subsystemName = subsystemName;
        }
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the category name
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * @return the configName
     */
    public String getConfigName() {
        return configNameForCategory;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    protected void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * @return the previousConfigID
     */
    public long getPreviousConfigID() {
        return previousConfigID;
    }

    /**
     * @param previousConfigID the previousConfigID to set
     */
    void setPreviousConfigID(long previousConfigID) {
        this.previousConfigID = previousConfigID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigProfile)) {
            return false;
        }
        ConfigProfile that = (ConfigProfile) o;
        // Id is part of equality, so an unsaved profile (id 0) and a saved one with the same name
        // and tag are not equal, and the hash of a profile changes when it is given an id.
        if (getId() != that.getId()) {
            return false;
        }
        if (!getName().equals(that.getName())) {
            return false;
        }
        String tag = getTag();
        if (tag != null ? !tag.equals(that.getTag()) : that.getTag() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        long id = getId();
        // Folds the 64-bit id into an int the same way Long.hashCode does; for id 5 the start
        // value is 5.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + getName().hashCode();
        String tag = getTag();
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Needs a non-null subsystem description, since its id is printed next to the name.
        return "{" + "id=" + getId()
                + "; name=" + getName() + "(" + getSubsystemDescription().getId() + ")"
                + ";configurations=" + getModifiedParameters()
                + '}';
    }

    /**
     * Linear scan comparing each configuration's path with path.getPath(); the first match is
     * returned, or null.
     */
    protected ParameterConfiguration fetch(PathObject path) {
        for (ParameterConfiguration config : getModifiedParameters()) {
            if (config.getPath().equals(path.getPath())) {
                return config;
            }
        }
        return null;
    }

    public List<ParameterConfiguration> getAllReconfigurationFailures() {
        List<ParameterConfiguration> res = new ArrayList<>();
        // A non-null failure value marks a failed configuration.
        for (ParameterConfiguration config : getModifiedParameters()) {
            if (config.getReConfigurationFailure() != null) {
                res.add(config);
            }
        }
        return res;
    }

    public List<String> reportFailures() {
        List<String> res = new ArrayList<>();
        for (ParameterConfiguration config : getAllReconfigurationFailures()) {
            // Each line reads "path : failure".
            res.add(config.getPath() + " : " + config.getReConfigurationFailure());
        }
        return res;
    }

    public abstract void addParameterConfiguration(String parameterName, String value);

    public abstract void addParameterConfigurations(ParameterConfiguration... parameterConfigurations);

    public abstract void removeParameterConfigurations(ParameterConfiguration... parameterConfigurations);

    /**
     * fetch the value of the wished parameter if any, or default value
     *
     * @param parameterPath parameter Path could be null, then response will be
     * null
     * @return value associated
     */
    public String getValue(String parameterPath) {
        if (parameterPath == null) {
            return null;
        }
        // The string is parsed with ParameterPath.valueOf before the lookup.
        ParameterPath path = ParameterPath.valueOf(parameterPath);
        return getValue(path);
    }

    public String getValue(ParameterPath path) {
        // Configured values take precedence over the description's default value.
        ParameterConfiguration parmConfig = fetch(path);
        if (parmConfig == null) {
            SubsystemDescription subsystemDescription = getSubsystemDescription();
            ParameterDescription description = subsystemDescription.fetch(path);
            if (description != null) {
                // The default comes from the parameter's base in the subsystem description.
                return description.getParameterBase().getDefaultValue();
            } else {
                return null;
            }
        } else {
            return parmConfig.getValue();
        }
    }
}
