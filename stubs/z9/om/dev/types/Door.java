// Stands in for the daemon's Door: a door, here a KoreLock lock.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevType;
import z9.om.sched.Sched;

@Entity
public class Door extends Dev {
    @Embedded private DoorConfig doorConfig = new DoorConfig();
    @ManyToOne private Sched doorModeSched;
    @Lob private DevModConfig devModConfig;

    public Door() {
        setDevType(DevType.DOOR);
    }

    public DoorConfig getDoorConfig() {
        return doorConfig;
    }

    public void setDoorConfig(DoorConfig doorConfig) {
        this.doorConfig = doorConfig;
    }

    public Sched getDoorModeSched() {
        return doorModeSched;
    }

    public void setDoorModeSched(Sched doorModeSched) {
        this.doorModeSched = doorModeSched;
    }

    public DevModConfig getDevModConfig() {
        return devModConfig;
    }

    public void setDevModConfig(DevModConfig devModConfig) {
        this.devModConfig = devModConfig;
    }

}
