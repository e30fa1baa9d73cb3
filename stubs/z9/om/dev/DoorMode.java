// Stands in for the daemon's DoorMode: a door mode; staticState says whether the door stays unlocked.
package z9.om.dev;

import javax.persistence.*;
import z9.om.dev.types.DoorModeStaticState;

@Embeddable
public class DoorMode {
    private String doorModeName;
    @Enumerated(EnumType.STRING) private DoorModeStaticState staticState;

    public DoorMode() {
    }

    public DoorMode(String doorModeName, DoorModeStaticState staticState) {
        this.doorModeName = doorModeName;
        this.staticState = staticState;
    }

    public String getDoorModeName() {
        return doorModeName;
    }

    public void setDoorModeName(String doorModeName) {
        this.doorModeName = doorModeName;
    }

    public DoorModeStaticState getStaticState() {
        return staticState;
    }

    public void setStaticState(DoorModeStaticState staticState) {
        this.staticState = staticState;
    }

}
