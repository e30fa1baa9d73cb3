// Stands in for the daemon's ObjectModel: entity helpers.
package z9.meta;

import org.hibernate.proxy.HibernateProxy;

public final class ObjectModel {
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";

    private ObjectModel() {
    }

    /** Casts an entity, unwrapping a Hibernate proxy first. */
    public static <T> T proxySafeCast(Object obj, Class<T> clazz) {
        if (obj instanceof HibernateProxy) {
            obj = ((HibernateProxy) obj).getHibernateLazyInitializer().getImplementation();
        }
        return clazz.cast(obj);
    }
}
