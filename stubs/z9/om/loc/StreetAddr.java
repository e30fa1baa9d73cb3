// Stands in for the daemon's StreetAddr: a street address.
package z9.om.loc;

import javax.persistence.*;

@Embeddable
public class StreetAddr {
    private String line1;

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

}
