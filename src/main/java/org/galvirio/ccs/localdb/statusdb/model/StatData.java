/*
 * Maps one time bin of a binned statistic in ccs_statData: the count of values, their sum and sum
 * of squares, and the smallest and largest value; findStatData locates a bin by its StatDesc and
 * start time. DataServer turns a row into a mean of sum/count and an rms of sqrt(sum2/count -
 * mean²), and the bin ends at binStart plus the StatDesc's timeBinWidth.
 */
package org.galvirio.ccs.localdb.statusdb.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The sums of one time bin of a StatDesc, from which its mean and rms follow.
 */
@Entity
@Table(name = "ccs_statData")
@NamedQuery(name = "findStatData", query = "from StatData where statDesc = :statDesc and binStart = :binStart")
public class StatData implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private StatDesc statDesc;
    private long binStart;
    private long count;
    /**
     * For the values 2 and 3: count 2, sum 5, sum2 13, so the mean is 2.5 and the rms is sqrt(6.5
     * - 6.25) = 0.5.
     */
    private double sum;
    private double sum2;
    private double min;
    private double max;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The statDescId column joins each bin to its StatDesc, whose bin width sets where the bin
     * ends.
     */
    @ManyToOne
    @JoinColumn(name = "statDescId")
    public StatDesc getStatDesc() {
        return statDesc;
    }

    public void setStatDesc(StatDesc statDesc) {
        this.statDesc = statDesc;
    }

    public long getBinStart() {
        return binStart;
    }

    public void setBinStart(long binStart) {
        this.binStart = binStart;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getSum2() {
        return sum2;
    }

    public void setSum2(double sum2) {
        this.sum2 = sum2;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }
}
