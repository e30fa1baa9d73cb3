// Stands in for the daemon's Site: a site, the place doors belong to.
package z9.om;

import java.util.Date;
import javax.persistence.*;
import z9.om.loc.StreetAddr;

@Entity
public class Site extends DomainObj {
    private String externalId;
    @Enumerated(EnumType.STRING) private z9.om.dev.DevPlatform devPlatform;
    private Date created;
    private Date lastModified;
    @Embedded private StreetAddr streetAddr = new StreetAddr();
    private String timeZone;
    @ManyToOne private Account account;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public z9.om.dev.DevPlatform getDevPlatform() {
        return devPlatform;
    }

    public void setDevPlatform(z9.om.dev.DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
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

    public StreetAddr getStreetAddr() {
        return streetAddr;
    }

    public void setStreetAddr(StreetAddr streetAddr) {
        this.streetAddr = streetAddr;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

}
