// Stands in for the daemon's DoorModeDevActionParams: the door mode a user asked for.
package z9.om.dev.actions;

import z9.om.dev.DoorMode;

public class DoorModeDevActionParams {
    private final DoorMode doorMode;

    public DoorModeDevActionParams(DoorMode doorMode) {
        this.doorMode = doorMode;
    }

    public DoorMode getDoorMode() {
        return doorMode;
    }
}
