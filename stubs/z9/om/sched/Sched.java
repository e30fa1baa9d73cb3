// Stands in for the daemon's Sched: a schedule of intervals.
package z9.om.sched;

import java.util.*;
import javax.persistence.*;
import z9.om.DomainObj;
import z9.om.Account;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.dev.types.Door;

@Entity
public class Sched extends DomainObj {
    @ManyToOne private Account account;
    private Boolean multiLevel;
    @ElementCollection(fetch = FetchType.EAGER) private List<SchedInterval> intervals = new ArrayList<>();
    @OneToMany(mappedBy = "sched") private Set<DoorAccessPriv> privs = new HashSet<>();
    @OneToMany(mappedBy = "doorModeSched") private Set<Door> doors = new HashSet<>();

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Boolean getMultiLevel() {
        return multiLevel;
    }

    public void setMultiLevel(Boolean multiLevel) {
        this.multiLevel = multiLevel;
    }

    public List<SchedInterval> getIntervals() {
        return intervals;
    }

    public void setIntervals(List<SchedInterval> intervals) {
        this.intervals = intervals;
    }

    public Set<DoorAccessPriv> getPrivs() {
        return privs;
    }

    public void setPrivs(Set<DoorAccessPriv> privs) {
        this.privs = privs;
    }

    public Set<Door> getDoors() {
        return doors;
    }

    public void setDoors(Set<Door> doors) {
        this.doors = doors;
    }

}
