// Stands in for the daemon's dev-mod config base: the model-specific settings of a device, kept with it.
package z9.om.dev;

import java.io.Serializable;

public abstract class DevModConfig implements Serializable {
    private final DevMod devMod;

    protected DevModConfig(Dev dev) {
        this.devMod = dev.getDevMod();
    }

    public DevMod getDevMod() {
        return devMod;
    }
}
