// Stands in for the daemon's Evt: an event of a device, and of a credential where one is named.
package z9.om.evt;

import java.util.Date;
import javax.persistence.*;
import z9.xml.AccountRef;

@Entity
public class Evt {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Column(name = "evtDate") private Date date;
    private String evtCode;
    private Integer devUnid;
    private Integer credUnid;
    private Integer evtAccountUnid;
    private String externalId;
    private boolean primaryEvt;
    private String text;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getEvtCode() {
        return evtCode;
    }

    public void setEvtCode(String evtCode) {
        this.evtCode = evtCode;
    }

    public Integer getDevUnid() {
        return devUnid;
    }

    public void setDevUnid(Integer devUnid) {
        this.devUnid = devUnid;
    }

    public Integer getCredUnid() {
        return credUnid;
    }

    public void setCredUnid(Integer credUnid) {
        this.credUnid = credUnid;
    }

    public Integer getEvtAccountUnid() {
        return evtAccountUnid;
    }

    public void setEvtAccountUnid(Integer evtAccountUnid) {
        this.evtAccountUnid = evtAccountUnid;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean getPrimaryEvt() {
        return primaryEvt;
    }

    public void setPrimaryEvt(boolean primaryEvt) {
        this.primaryEvt = primaryEvt;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public AccountRef getEvtAccountRef() {
        return evtAccountUnid == null ? null : new AccountRef(evtAccountUnid);
    }

}
