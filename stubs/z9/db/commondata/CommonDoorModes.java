// Stands in for the daemon's CommonDoorModes: the door modes every installation has.
package z9.db.commondata;

import z9.om.dev.DoorMode;
import z9.om.dev.types.DoorModeStaticState;

public final class CommonDoorModes {
    private CommonDoorModes() {
    }

    public static DoorMode CARD_ONLY() {
        return new DoorMode("CARD_ONLY", DoorModeStaticState.ACCESS_CONTROLLED);
    }

    public static DoorMode CARD_ONLY_OR_UNIQUE_PIN() {
        return new DoorMode("CARD_ONLY_OR_UNIQUE_PIN", DoorModeStaticState.ACCESS_CONTROLLED);
    }

    public static DoorMode FIRST_CRED_UNLOCK_CARD_ONLY() {
        return new DoorMode("FIRST_CRED_UNLOCK_CARD_ONLY", DoorModeStaticState.ACCESS_CONTROLLED);
    }

    public static DoorMode FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN() {
        return new DoorMode("FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN", DoorModeStaticState.ACCESS_CONTROLLED);
    }
}
