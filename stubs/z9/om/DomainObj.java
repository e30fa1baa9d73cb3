// Stands in for the daemon's base of synced objects: the unid, the version the sync compares, and the name.
package z9.om;

import javax.persistence.*;

@MappedSuperclass
public abstract class DomainObj {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Version private Integer version;
    private String name;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
