// Stands in for the daemon's DoorConfig: a door's configuration.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.DoorMode;

@Embeddable
public class DoorConfig {
    private Boolean devActionsDisabled;
    private Integer strikeTime;
    @Embedded private DoorMode defaultDoorMode;

    public Boolean getDevActionsDisabled() {
        return devActionsDisabled;
    }

    public void setDevActionsDisabled(Boolean devActionsDisabled) {
        this.devActionsDisabled = devActionsDisabled;
    }

    public Integer getStrikeTime() {
        return strikeTime;
    }

    public void setStrikeTime(Integer strikeTime) {
        this.strikeTime = strikeTime;
    }

    public DoorMode getDefaultDoorMode() {
        return defaultDoorMode;
    }

    public void setDefaultDoorMode(DoorMode defaultDoorMode) {
        this.defaultDoorMode = defaultDoorMode;
    }

}
