// Stands in for the daemon's Logging: loggers and short texts for objects in logs.
package z9.util;

import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import z9.om.evt.Evt;

public final class Logging {
    private Logging() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    /** The class and unid of an entity, for logs. */
    public static String toRefString(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof HibernateProxy) {
            o = ((HibernateProxy) o).getHibernateLazyInitializer().getImplementation();
        }
        try {
            return o.getClass().getSimpleName() + "[unid=" + o.getClass().getMethod("getUnid").invoke(o) + "]";
        } catch (ReflectiveOperationException e) {
            return String.valueOf(o);
        }
    }

    public static String evtToString(Evt evt) {
        return "Evt[unid=" + evt.getUnid() + ", date=" + evt.getDate() + ", evtCode=" + evt.getEvtCode()
                + ", devUnid=" + evt.getDevUnid() + ", credUnid=" + evt.getCredUnid() + ", externalId=" + evt.getExternalId() + "]";
    }
}
