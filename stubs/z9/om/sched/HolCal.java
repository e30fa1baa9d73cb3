// Stands in for the daemon's HolCal: the holiday calendar of an account.
package z9.om.sched;

import java.util.*;
import javax.persistence.*;
import z9.om.DomainObj;
import z9.om.Account;

@Entity
public class HolCal extends DomainObj {
    @ManyToOne private Account account;
    @OneToMany(mappedBy = "holCal") private List<Hol> hols = new ArrayList<>();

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
