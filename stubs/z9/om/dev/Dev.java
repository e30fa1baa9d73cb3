// Stands in for the daemon's Dev: a device: controllers, doors and the rest.
package z9.om.dev;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.DomainObj;
import z9.om.Account;
import z9.om.Site;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "devClass")
public class Dev extends DomainObj {
    @Enumerated(EnumType.STRING) private DevType devType;
    @Enumerated(EnumType.STRING) private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING) private DevMod devMod;
    private String externalId;
    @ManyToOne private Dev physicalParent;
    @OneToMany(mappedBy = "physicalParent") private Set<Dev> physicalChildren = new HashSet<>();
    @ManyToOne private Dev node;
    @ManyToOne private Account account;
    @ManyToOne private Site site;
    private Date created;
    private Date lastModified;
    private String address;
    private boolean enabled;
    private String serialNum;

    public DevType getDevType() {
        return devType;
    }

    public void setDevType(DevType devType) {
        this.devType = devType;
    }

    public DevPlatform getDevPlatform() {
        return devPlatform;
    }

    public void setDevPlatform(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevMod getDevMod() {
        return devMod;
    }

    public void setDevMod(DevMod devMod) {
        this.devMod = devMod;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Dev getPhysicalParent() {
        return physicalParent;
    }

    public void setPhysicalParent(Dev physicalParent) {
        this.physicalParent = physicalParent;
    }

    public Set<Dev> getPhysicalChildren() {
        return physicalChildren;
    }

    public void setPhysicalChildren(Set<Dev> physicalChildren) {
        this.physicalChildren = physicalChildren;
    }

    public Dev getNode() {
        return node;
    }

    public void setNode(Dev node) {
        this.node = node;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

}
