// Stands in for the daemon's Controller: a controller, here one KoreLock cloud account.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevAuthenticationType;
import z9.om.dev.DevType;

@Entity
public class Controller extends Dev {
    @Embedded private ControllerConfig controllerConfig = new ControllerConfig();
    private Integer port;
    private boolean disableEncryption;
    @Enumerated(EnumType.STRING) private DevAuthenticationType authenticationType;
    private String username;
    private String password;
    private String uuid;
    private String timeZone;

    public Controller() {
        setDevType(DevType.IO_CONTROLLER);
    }

    public ControllerConfig getControllerConfig() {
        return controllerConfig;
    }

    public void setControllerConfig(ControllerConfig controllerConfig) {
        this.controllerConfig = controllerConfig;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public boolean getDisableEncryption() {
        return disableEncryption;
    }

    public void setDisableEncryption(boolean disableEncryption) {
        this.disableEncryption = disableEncryption;
    }

    public DevAuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(DevAuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
