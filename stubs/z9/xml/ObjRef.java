// Stands in for the daemon's entity reference: the unid and name of an object, printable in logs.
package z9.xml;

public abstract class ObjRef {
    private final String kind;
    private final Integer unid;
    private final String name;

    protected ObjRef(String kind, Integer unid, String name) {
        this.kind = kind;
        this.unid = unid;
        this.name = name;
    }

    public Integer getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return kind + "[unid=" + unid + ", name=" + name + "]";
    }
}
