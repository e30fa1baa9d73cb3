// Stands in for the daemon's SchedInterval: one interval of a sched: days is a bit mask (Monday 1 … Sunday 64), start
// and stop "HH:mm", level the door-mode level of a multi-level sched, holTypes the mask of the hol types it also runs
// on.
package z9.om.sched;

import javax.persistence.*;

@Embeddable
public class SchedInterval {
    private int days;
    private String start;
    private String stop;
    private int level;
    private int holTypes;

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getHolTypes() {
        return holTypes;
    }

    public void setHolTypes(int holTypes) {
        this.holTypes = holTypes;
    }

}
