// Stands in for the daemon's ObjPropertyAuto: the names of entity properties, for criteria.
package z9.om;

public final class ObjPropertyAuto {
    private ObjPropertyAuto() {
    }

    public static final class Property {
        private final String propertyName;

        Property(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }
    }

    public static final class Account {
        public static final Property unid = new Property("unid");
    }

    public static final class Sched {
        public static final Property account = new Property("account");
    }

    public static final class Site {
        public static final Property account = new Property("account");
        public static final Property devPlatform = new Property("devPlatform");
        public static final Property externalId = new Property("externalId");
        public static final Property name = new Property("name");
    }
}
