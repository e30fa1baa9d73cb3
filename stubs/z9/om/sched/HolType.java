// Stands in for the daemon's HolType: a kind of holiday; its bit in masks is 1 << index.
package z9.om.sched;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class HolType {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Version private Integer version;
    private String name;
    @Column(name = "bitIndex") private int index;
    @ManyToOne private Account account;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

}
