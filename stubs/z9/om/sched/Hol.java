// Stands in for the daemon's Hol: a holiday of numDays days from date, of the hol types in the holTypes mask.
package z9.om.sched;

import java.util.Date;
import javax.persistence.*;

@Entity
public class Hol {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Version private Integer version;
    private String name;
    @ManyToOne private HolCal holCal;
    @Temporal(TemporalType.DATE) @Column(name = "holDate") private Date date;
    private int numDays;
    private int holTypes;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
