// Stands in for the daemon's ControllerConfig: a controller's configuration; the refs are EncryptionKey unids.
package z9.om.dev.types;

import javax.persistence.*;

@Embeddable
public class ControllerConfig {
    private Integer encryptionKeyRef;
    private Integer encryptionKeyRefNext;

    public Integer getEncryptionKeyRef() {
        return encryptionKeyRef;
    }

    public void setEncryptionKeyRef(Integer encryptionKeyRef) {
        this.encryptionKeyRef = encryptionKeyRef;
    }

    public Integer getEncryptionKeyRefNext() {
        return encryptionKeyRefNext;
    }

    public void setEncryptionKeyRefNext(Integer encryptionKeyRefNext) {
        this.encryptionKeyRefNext = encryptionKeyRefNext;
    }

}
