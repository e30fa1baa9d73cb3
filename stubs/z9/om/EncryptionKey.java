// Stands in for the daemon's EncryptionKey: a secret kept in the database, such as an OAuth token.
package z9.om;

import javax.persistence.*;

@Entity
public class EncryptionKey {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Lob private byte[] bytes;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

}
