// Stands in for the daemon's DevAspectState: the state of one aspect of a device, as its deltas leave it.
package z9.om.dev.state;

import javax.persistence.*;

@Entity
public class DevAspectState {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    private Integer devUnid;
    @Enumerated(EnumType.STRING) private DevAspect aspect;
    private String state;
    private String data;
    private Double rawValue;
    private Double cookedValue;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Integer getDevUnid() {
        return devUnid;
    }

    public void setDevUnid(Integer devUnid) {
        this.devUnid = devUnid;
    }

    public DevAspect getAspect() {
        return aspect;
    }

    public void setAspect(DevAspect aspect) {
        this.aspect = aspect;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Double getRawValue() {
        return rawValue;
    }

    public void setRawValue(Double rawValue) {
        this.rawValue = rawValue;
    }

    public Double getCookedValue() {
        return cookedValue;
    }

    public void setCookedValue(Double cookedValue) {
        this.cookedValue = cookedValue;
    }

}
