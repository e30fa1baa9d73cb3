// Stands in for the daemon's SessionHolder: the session a user's action runs in.
package z9.db;

import org.hibernate.Session;

public class SessionHolder {
    private final Session session;

    public SessionHolder(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
