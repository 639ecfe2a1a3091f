package org.galvirio.ccs.localdb.configdb.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.Immutable;

/**
 * This class inhertits from ParameterDescription just to add constaint
 * on what is mappable.
 * when using hibernate, the hierarchy must not have any class mapped
 *
 */
@Entity
@Immutable
public class AParameterDescription extends ParameterDescription implements Cloneable {

    private static final long serialVersionUID = 918323180559048934L;
    /**
     * Stays 0 until persisted.
     */
    @Id
    @GeneratedValue
    private long id;

    AParameterDescription() {
    }

    public AParameterDescription(ParameterBase parameterBase, String description, String simpleName, String category, int level) {
        super(parameterBase);
        setDescription(description);
        setSimpleName(simpleName);
        setLevel(level);
        setCategory(category);
    }

    /**
     * Turns any ParameterDescription into the mappable subtype. The copy has id 0, so it is saved
     * as a new row.
     */
    public AParameterDescription(ParameterDescription otherDesc) {
        this(
                otherDesc.getParameterBase(),
                otherDesc.getDescription(),
                otherDesc.getSimpleName(),
                otherDesc.getCategory(),
                otherDesc.getLevel());
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    protected void setId(long id) {
        this.id = id;
    }

    /**
     * data are immutable, but the given description may be lengthened
     *
     * @param description
     */
    @Override
    public void setDescription(String description) {
        super.setDescription(description);
    }

    @Override
    public AParameterDescription clone() {
        AParameterDescription res = null;
        try {
            // The class implements Cloneable, so this exception cannot occur here. The clone keeps
            // the same id.
            res = (AParameterDescription) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return res;
    }
}
