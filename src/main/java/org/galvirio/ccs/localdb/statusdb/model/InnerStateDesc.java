/*
 * Maps a row of ccs_innerStateDesc, holding one enum constant as two strings, the enum class name
 * and the constant's value; findInnerStateDesc matches both, so the same value name under two enum
 * classes gives two distinct rows.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * One value of an agent's state enum.
 */
@Entity
@Table(name = "ccs_innerStateDesc")
@NamedQuery(name = "findInnerStateDesc", query = "from InnerStateDesc where enumClassName = :enumClassName and enumValue = :enumValue")
public class InnerStateDesc implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    /**
     * Both are plain strings, so the mapping does not check that the class exists or that the
     * value belongs to it.
     */
    private String enumClassName;
    private String enumValue;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEnumClassName() {
        return enumClassName;
    }

    public void setEnumClassName(String enumClassName) {
        this.enumClassName = enumClassName;
    }

    public String getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(String enumValue) {
        this.enumValue = enumValue;
    }
}
