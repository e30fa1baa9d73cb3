// Stands in for the daemon's HolType: a kind of holiday; its bit in masks is 1 << index.
package z9.om.sched;

import javax.persistence.*;
import z9.om.DomainObj;
import z9.om.Account;

@Entity
public class HolType extends DomainObj {
    @Column(name = "bitIndex") private int index;
    @ManyToOne private Account account;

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
