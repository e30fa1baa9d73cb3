// Stands in for the daemon's Priv: a privilege held by credentials.
package z9.om.cred.priv;

import java.util.*;
import javax.persistence.*;
import z9.om.DomainObj;
import z9.om.Account;
import z9.om.cred.Cred;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "privClass")
public class Priv extends DomainObj {
    @Enumerated(EnumType.STRING) private PrivType privType;
    @ManyToOne private Account account;
    @ManyToMany(mappedBy = "privs") private Set<Cred> creds = new HashSet<>();

    public PrivType getPrivType() {
        return privType;
    }

    public void setPrivType(PrivType privType) {
        this.privType = privType;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Set<Cred> getCreds() {
        return creds;
    }

    public void setCreds(Set<Cred> creds) {
        this.creds = creds;
    }

}
