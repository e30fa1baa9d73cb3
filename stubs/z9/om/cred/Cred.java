// Stands in for the daemon's Cred: a credential: a PIN and/or a card, valid from effective to expires.
package z9.om.cred;

import java.util.*;
import javax.persistence.*;
import z9.om.DomainObj;
import z9.om.Account;
import z9.om.cred.priv.Priv;

@Entity
public class Cred extends DomainObj {
    @ManyToOne private Account account;
    private String pin;
    private String cardNumber;
    private Date effective;
    private Date expires;
    @ManyToMany(fetch = FetchType.EAGER) private Set<Priv> privs = new HashSet<>();

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Date getEffective() {
        return effective;
    }

    public void setEffective(Date effective) {
        this.effective = effective;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Set<Priv> getPrivs() {
        return privs;
    }

    public void setPrivs(Set<Priv> privs) {
        this.privs = privs;
    }

}
