/*
 * Holds one category's configuration of a subsystem as a persisted entity: a set of parameter
 * configurations tied to the subsystem description that defines which parameters exist. A profile
 * can only be built against a description whose end timestamp is still PackCst.STILL_VALID; the
 * copy constructor reuses that check and then copies every parameter configuration of the source.
 * Every addition, by name or by object, ends in
 * addParameterConfigurations(AParameterConfiguration...), which refuses changes once the profile
 * has an id and drops, with a warning, any configuration whose description belongs to another
 * category. clone gives the copy its own set of cloned configurations.
 */
package org.galvirio.ccs.localdb.configdb.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Immutable;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A set of {@link AParameterConfiguration} used to configure the real class
 * togehter to the SubsystemDescription that defines the structure of the set
 * of available fields
 */
@Table(uniqueConstraints = {
    @UniqueConstraint(columnNames = {"name", "tag", "subsystemName"})
})
@Entity
@Immutable
class AConfigProfile extends ConfigProfile implements Cloneable {

    private static final long serialVersionUID = -6199141309488812631L;
    @Id
    @GeneratedValue
    private long id;
    @ManyToOne(fetch = FetchType.EAGER)
    private ASubsystemDescription subsystemDesc;
    // Copied from the description's id when the profile is built, so a description that has not
    // yet been given an id yields 0 here.
    private long subsystemId;
    // With cascade ALL the configurations are saved and deleted together with the profile, and
    // eager fetching loads them with it.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Set<AParameterConfiguration> parameterConfigurations = new HashSet<>();

    // No-argument constructor needed by JPA/Hibernate to instantiate loaded rows.
    AConfigProfile() {
    }

    AConfigProfile(ASubsystemDescription subsystemDesc, String categoryName, String configName) {
        // Subsystem name and tag come from the description, so two of the three unique-constraint
        // columns always follow the description the profile was built on.
        super(subsystemDesc.getSubsystemName(), subsystemDesc.getTag(), categoryName, configName);
        this.subsystemDesc = subsystemDesc;
        subsystemId = subsystemDesc.getId();
        // The check runs after the fields are set, so a profile on an ended description is never
        // returned; the constructor throws instead.
        long endDate = subsystemDesc.getEndTimestamp();
        if (endDate != PackCst.STILL_VALID) {
            throw new IllegalArgumentException("using deprecated subsystem");
        }
    }

    /**
     * alternate method to a copy/ version
     *
     * @param anotherConfig the original config
     * @param newName the name of the new version, the category name must be
     * identical
     */
    AConfigProfile(AConfigProfile anotherConfig, String newName) {
        // A null newName keeps the source's config name. Because this chains to the checked
        // constructor, copying a profile whose description has since been ended throws.
        this(anotherConfig.getSubsystemDesc(),
                anotherConfig.getCategoryName(),
                newName == null ? anotherConfig.getConfigName() : newName);
        // The copy has id 0 and is therefore writable, and each copied configuration passes
        // through the same category check as any other addition.
        for (AParameterConfiguration parmConfig : anotherConfig.getParameterConfigurations()) {
            AParameterConfiguration copyParm = new AParameterConfiguration(parmConfig);
            addParameterConfigurations(copyParm);
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    protected void setId(long id) {
        this.id = id;
    }

    @Override
    public ASubsystemDescription getSubsystemDescription() {
        return subsystemDesc;
    }

    @Override
    public Set< ? extends ParameterConfiguration> getModifiedParameters() {
        return getParameterConfigurations();
    }

    ASubsystemDescription getSubsystemDesc() {
        return subsystemDesc;
    }

    void setSubsystemDesc(ASubsystemDescription subsystemDesc) {
        this.subsystemDesc = subsystemDesc;
    }

    /**
     * @return the parameterConfigurations
     */
    public Set<AParameterConfiguration> getParameterConfigurations() {
        // Read-only view, so callers must add and remove through the methods below, where the
        // read-only check is enforced.
        return Collections.unmodifiableSet(parameterConfigurations);
    }

    /**
     * @param parameterConfigurations the parameterConfigurations to set
     */
    void setParameterConfigurations(Set<AParameterConfiguration> parameterConfigurations) {
        this.parameterConfigurations = parameterConfigurations;
    }

    @Override
    public AConfigProfile clone() throws CloneNotSupportedException {
        // super.clone copies the id as well, so a clone of a saved profile stays read-only; only
        // the configuration set is replaced so the two objects share no configurations.
        AConfigProfile res = (AConfigProfile) super.clone();
        HashSet<AParameterConfiguration> newSet = new HashSet<>();
        for (AParameterConfiguration parmConfig : parameterConfigurations) {
            newSet.add(parmConfig.clone());
        }
        res.setParameterConfigurations(newSet);
        return res;
    }

    /**
     * @return the subsystemId
     */
    public long getSubsystemId() {
        return subsystemId;
    }

    /**
     * @param subsystemId the subsystemId to set
     */
    void setSubsystemId(long subsystemId) {
        this.subsystemId = subsystemId;
    }

    @Override
    public void addParameterConfiguration(String parameterName, String value) {
        // The name is resolved through the subsystem description; a name it does not know is
        // logged and skipped rather than raising an error.
        ParameterDescription description = subsystemDesc.fetch(parameterName);
        if (description != null) {
            // The description returned is cast to the mapped subclass, as AParameterConfiguration
            // requires.
            addParameterConfigurations(new AParameterConfiguration((AParameterDescription) description, value));
        } else {

            Logger.getLogger("org.galvirio.ccs.config").warn("incoherent name for parameter : " + parameterName + " : ignored");

        }
    }

    public void addParameterConfigurations(AParameterConfiguration... parameterConfigurations) {
        // isReadOnly is true for any nonzero id, i.e. once a generated id has been set.
        if (isReadOnly()) {
            throw new ImmutableStateException("no modification of registered data");
        }
        for (AParameterConfiguration parameterConfiguration : parameterConfigurations) {
            AParameterDescription description = parameterConfiguration.getParameterDescription();
            // Configurations from another category are logged and skipped while the rest of the
            // array is still added.
            if (description.getCategory().equals(getCategoryName())) {
                this.parameterConfigurations.add(parameterConfiguration);
            } else {
                Logger.getLogger("org.galvirio.ccs.config").warn("The property " + description.getParameterName()
                        + " does not belong to the category specified by the property file name : " + getCategoryName());
            }
        }
    }

    @Override
    public void addParameterConfigurations(ParameterConfiguration... parameterConfigurations) {
        // The generic form only accepts the mapped subclass; conversion happens before anything is
        // added.
        addParameterConfigurations(buildSafeArray(parameterConfigurations));
    }

    private AParameterConfiguration[] buildSafeArray(ParameterConfiguration... parameterConfigurations) {
        AParameterConfiguration[] parms = new AParameterConfiguration[parameterConfigurations.length];
        for (int ix = 0; ix < parameterConfigurations.length; ix++) {
            ParameterConfiguration conf = parameterConfigurations[ix];
            // One foreign element throws before any element is added, so a mixed array leaves the
            // set unchanged.
            if (!(conf instanceof AParameterConfiguration)) {
                throw new IllegalArgumentException("deprecated parameter Configuration");
            }
            parms[ix] = (AParameterConfiguration) conf;
        }
        return parms;
    }

    @Override
    public void removeParameterConfigurations(ParameterConfiguration... parameterConfigurations) {
        if (isReadOnly()) {
            throw new ImmutableStateException("Parameter Configuration list");
        }
        for (ParameterConfiguration parameterConfiguration : parameterConfigurations) {
            // Removal uses set membership; configurations not present are ignored.
            this.parameterConfigurations.remove(parameterConfiguration);
        }
    }
}
