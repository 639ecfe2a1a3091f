/*
 * JPA entity that stores one plot-data text value per data description and timestamp in the
 * plotdata table; the Hibernate-specific index over descr_id and tstampmills serves queries that
 * filter by description and then by time.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(
        name = "plotdata"
)
@org.hibernate.annotations.Table(
        appliesTo = "plotdata",
        indexes = {
            @Index(
            name = "ts_plot",
            columnNames = {
                "descr_id",
                "tstampmills"}
            )
        }
)
public class PlotData implements Serializable {

    private static final long serialVersionUID = 345359964480234719L;
    private long id;
    private DataDesc descr;
    private long tstamp;
    private String plotData;

    public PlotData() {
    }

    // Annotations sit on getters, so the provider reads and writes state through these accessors
    // rather than the fields.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // The default join column for this property is descr_id, which the table index references.
    @ManyToOne
    public DataDesc getDescr() {
        return descr;
    }

    public void setDescr(DataDesc descr) {
        this.descr = descr;
    }

    @Column(name = "tstampmills")
    public long getTstamp() {
        return tstamp;
    }

    public void setTstamp(long tstamp) {
        this.tstamp = tstamp;
    }

    // Marked as a large object so the text is not held to a default string column length.
    @Lob
    public String getPlotData() {
        return plotData;
    }

    public void setPlotData(String plotData) {
        this.plotData = plotData;
    }

}
