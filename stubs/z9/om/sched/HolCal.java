// Stands in for the daemon's HolCal: the holiday calendar of an account.
package z9.om.sched;

import java.util.*;
import javax.persistence.*;
import z9.om.Account;

@Entity
public class HolCal {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Version private Integer version;
    private String name;
    @ManyToOne private Account account;
    @OneToMany(mappedBy = "holCal") private List<Hol> hols = new ArrayList<>();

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

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public List<Hol> getHols() {
        return hols;
    }

    public void setHols(List<Hol> hols) {
        this.hols = hols;
    }

}
