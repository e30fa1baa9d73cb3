// Stands in for the daemon's DoorAccessPriv: access to doors during a sched (always when it has none).
package z9.om.cred.priv;

import java.util.*;
import javax.persistence.*;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

@Entity
public class DoorAccessPriv extends Priv {
    @ManyToMany(fetch = FetchType.EAGER) private Set<Door> doors = new HashSet<>();
    @ManyToOne private Sched sched;

    public DoorAccessPriv() {
        setPrivType(PrivType.DOOR);
    }

    public Set<Door> getDoors() {
        return doors;
    }

    public void setDoors(Set<Door> doors) {
        this.doors = doors;
    }

    public Sched getSched() {
        return sched;
    }

    public void setSched(Sched sched) {
        this.sched = sched;
    }

}
