// Stands in for the daemon's Hol: a holiday of numDays days from date, of the hol types in the holTypes mask.
package z9.om.sched;

import java.util.Date;
import javax.persistence.*;
import z9.om.DomainObj;

@Entity
public class Hol extends DomainObj {
    @ManyToOne private HolCal holCal;
    @Temporal(TemporalType.DATE) @Column(name = "holDate") private Date date;
    private int numDays;
    private int holTypes;

    public HolCal getHolCal() {
        return holCal;
    }

    public void setHolCal(HolCal holCal) {
        this.holCal = holCal;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getNumDays() {
        return numDays;
    }

    public void setNumDays(int numDays) {
        this.numDays = numDays;
    }

    public int getHolTypes() {
        return holTypes;
    }

    public void setHolTypes(int holTypes) {
        this.holTypes = holTypes;
    }

}
