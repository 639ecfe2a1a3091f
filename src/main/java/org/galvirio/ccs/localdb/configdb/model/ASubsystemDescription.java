/*
 * Describes which parameters one subsystem expects under a given tag, as a persisted entity whose
 * descriptions are keyed by ParameterPath. Every way of adding descriptions converts plain
 * ParameterDescription objects into AParameterDescription copies and ends in
 * addParameterDescriptions(AParameterDescription...), which refuses changes once an id is set. A
 * transient set of category names is kept alongside the map and refilled from the map when it is
 * read.
 */
package org.galvirio.ccs.localdb.configdb.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Immutable;

/**
 * Maps the expected parameters for one subsystem
 */
@Table(uniqueConstraints = {
    @UniqueConstraint(columnNames = {"subsystemName", "tag"})
})
@Entity
@Immutable
public class ASubsystemDescription extends SubsystemDescription implements Cloneable {

    private static final long serialVersionUID = 7518445583831244327L;
    @Id
    @GeneratedValue
    private long id;
    // Keyed by each description's path; adding a description whose path is already present
    // replaces the earlier one.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    protected Map<ParameterPath, AParameterDescription> paramDescriptions = new HashMap<>();
    // Not persisted. It is filled by addParameterDescriptions and, for a loaded description, by
    // getCategorySet; removing descriptions never drops a category from it.
    @Transient
    private Set<String> categorySet = new HashSet<>();

    // No-argument constructor for JPA/Hibernate.
    protected ASubsystemDescription() {
    }

    public ASubsystemDescription(String subsystemName, String tag, Serializable configurationData) {
        super(subsystemName, tag, configurationData);
    }

    // Converts another description into this mapped form by copying each of its parameter
    // descriptions through the AParameterDescription copy constructor.
    public ASubsystemDescription(SubsystemDescription other) {
        super(other);
        for (ParameterDescription parmDesc : other.getParamDescriptionMap().values()) {
            addParameterDescriptions(new AParameterDescription(parmDesc));
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    void setId(long id) {
        this.id = id;
    }

    @Override
    public Map<ParameterPath, ? extends ParameterDescription> getParamDescriptionMap() {
        return paramDescriptions;
    }

    @Override
    public Set<String> getCategorySet() {
        // After loading from the database the transient set starts empty, so it is rebuilt here
        // from the map before the read-only view is returned.
        for (AParameterDescription description : paramDescriptions.values()) {
            categorySet.add(description.getCategory());
        }
        return Collections.unmodifiableSet(categorySet);
    }

    @Override
    public long getStartTimestamp() {
        return super.getStartTimestamp();
    }

    Collection<AParameterDescription> getParamDescriptions() {
        return paramDescriptions.values();
    }

    void setParamDescriptions(Map<ParameterPath, AParameterDescription> paramDescriptions) {
        this.paramDescriptions = paramDescriptions;
    }

    @Override
    public ASubsystemDescription clone() {
        ASubsystemDescription res = null;
        try {
            // super.clone also copies the id, so a clone of a saved description stays read-only.
            res = (ASubsystemDescription) super.clone();
            // A fresh map of cloned descriptions keeps the clone's entries independent of this
            // object's entries.
            HashMap<ParameterPath, AParameterDescription> newMap = new HashMap<>();
            for (AParameterDescription description : paramDescriptions.values()) {
                newMap.put(description.getPath(), description.clone());
            }
            res.setParamDescriptions(newMap);
        } catch (CloneNotSupportedException e) {
        }
        return res;
    }

    @Override
    public void addParameterDescriptions(ParameterDescription... descriptions) {
        addParameterDescriptions(buildSafeArray(descriptions));
    }

    @Override
    public void addParameterDescriptions(Collection<ParameterDescription> descriptions) {
        for (ParameterDescription parm : descriptions) {
            // Mixed collections are allowed: non-mapped descriptions are wrapped in a copy, mapped
            // ones are added as they are.
            if (!(parm instanceof AParameterDescription)) {
                addParameterDescriptions(new AParameterDescription(parm));
            } else {
                addParameterDescriptions((AParameterDescription) parm);
            }
        }
    }

    // Unlike the profile's version, this conversion never rejects an element; it copies non-mapped
    // descriptions instead.
    private AParameterDescription[] buildSafeArray(ParameterDescription... descriptions) {
        AParameterDescription[] parms = new AParameterDescription[descriptions.length];

        int ix = 0;
        for (ParameterDescription description : descriptions) {
            if (!(description instanceof AParameterDescription)) {
                parms[ix] = new AParameterDescription(description);
            } else {
                parms[ix] = (AParameterDescription) description;
            }
            ix++;
        }
        return parms;
    }

    public void addParameterDescriptions(AParameterDescription... descriptions) {
        // Any nonzero id makes the description read-only.
        if (isReadOnly()) {
            throw new ImmutableStateException("parameter description list");
        }
        for (AParameterDescription description : descriptions) {
            // Map and category set are updated together for each description, in array order, so a
            // later duplicate path wins.
            paramDescriptions.put(description.getPath(), description);
            categorySet.add(description.getCategory());
        }
    }

    @Override
    public void removeParameterDescriptions(ParameterDescription... descriptions) {
        if (isReadOnly()) {
            throw new ImmutableStateException("parameter description list");
        }
        for (ParameterDescription description : descriptions) {
            // descriptions are keyed by their path
            if (description != null) {
                // Any description object with the same path removes the stored entry, even a
                // different instance.
                paramDescriptions.remove(description.getPath());
            }
        }
    }
}
