// Stands in for the daemon's AccountRef: a printable reference to an Account.
package z9.xml;

import z9.om.Account;

public class AccountRef {
    private final Integer unid;

    public AccountRef(Account account) {
        this(account.getUnid());
    }

    public AccountRef(Integer unid) {
        this.unid = unid;
    }

    public Integer getUnid() {
        return unid;
    }

    @Override
    public String toString() {
        return "Account[unid=" + unid + "]";
    }
}
