// Stands in for the daemon's DbFacade: sessions, transactions and lookups over Hibernate and H2.
package z9.db;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import z9.db.devstatedelta.DevStateDelta;
import z9.meta.ObjectModel;
import z9.om.Account;
import z9.om.EncryptionKey;
import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.cred.priv.Priv;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.HolType;
import z9.om.sched.Sched;
import z9.om.sync.SyncStateElement;
import z9.xml.AccountRef;

public class DbFacade {
    private static final Logger logger = LoggerFactory.getLogger(DbFacade.class);

    private final SessionFactory sessionFactory;

    /** Opens the database at jdbcUrl, making or updating its schema from the entities. */
    public DbFacade(String jdbcUrl) {
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", jdbcUrl)
                .setProperty("hibernate.connection.username", "sa")
                .setProperty("hibernate.connection.password", "")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "update")
                .setProperty("hibernate.create_empty_composites.enabled", "true");
        for (Class<?> entity : new Class<?>[]{Account.class, EncryptionKey.class, Site.class, Dev.class, Door.class,
                Controller.class, DevAspectState.class, Sched.class, HolType.class, HolCal.class, Hol.class, Cred.class,
                Priv.class, DoorAccessPriv.class, Evt.class, SyncStateElement.class}) {
            configuration.addAnnotatedClass(entity);
        }
        sessionFactory = configuration.buildSessionFactory();
    }

    public Session openSessionNoCache() {
        Session session = sessionFactory.openSession();
        session.setCacheMode(CacheMode.IGNORE);
        return session;
    }

    public void closeSession(Session session) {
        closeSession(logger, session);
    }

    /** Rolls back what was left uncommitted, then closes. */
    public static void closeSession(Logger logger, Session session) {
        if (session == null) {
            return;
        }
        try {
            if (transactionActive(session)) {
                session.getTransaction().rollback();
            }
            session.close();
        } catch (RuntimeException e) {
            logger.warn("closeSession: " + e, e);
        }
    }

    public static boolean transactionActive(Session session) {
        return session.getTransaction().isActive();
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!transactionActive(session)) {
            session.beginTransaction();
        }
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    public static void flushAndCommitIfTransactionActive(Session session) {
        if (transactionActive(session)) {
            flushAndCommit(session);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T findByExternalId(Session session, Class<T> clazz, String externalId) {
        List<T> list = session.createCriteria(clazz).add(Restrictions.eq("externalId", externalId)).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public static Dev findDevByExternalId(Session session, String externalId) {
        return findByExternalId(session, Dev.class, externalId);
    }

    /** The dev itself when it is of devType, else its physical children of devType, at any depth. */
    public static Set<Dev> getDevOrMembers(Dev dev, DevType devType) {
        Set<Dev> result = new LinkedHashSet<>();
        dev = ObjectModel.proxySafeCast(dev, Dev.class);
        if (dev.getDevType() == devType) {
            result.add(dev);
        } else {
            for (Dev child : dev.getPhysicalChildren()) {
                result.addAll(getDevOrMembers(child, devType));
            }
        }
        return result;
    }

    /** The account's holiday calendar, the first if it has several. */
    @SuppressWarnings("unchecked")
    public static HolCal getSingletonHolCal(Session session, AccountRef accountRef) {
        Criteria criteria = session.createCriteria(HolCal.class).addOrder(Order.asc("unid"));
        if (accountRef != null) {
            criteria.add(Restrictions.eq("account.unid", accountRef.getUnid()));
        }
        List<HolCal> list = criteria.list();
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public static List<HolType> getAllHolTypesAsList(Session session) {
        return session.createCriteria(HolType.class).addOrder(Order.asc("index")).list();
    }

    @SuppressWarnings("unchecked")
    public static List<HolType> getAllHolTypesForAccountAsList(Session session, Integer accountUnid) {
        return session.createCriteria(HolType.class).add(Restrictions.eq("account.unid", accountUnid))
                .addOrder(Order.asc("index")).list();
    }

    /** An Evt already saved for the same device and remote event, if any. */
    @SuppressWarnings("unchecked")
    public static Evt findDuplicateEvt(Session session, Evt evt) {
        Criteria criteria = session.createCriteria(Evt.class)
                .add(Restrictions.eq("devUnid", evt.getDevUnid()))
                .add(Restrictions.eq("primaryEvt", evt.getPrimaryEvt()));
        if (evt.getExternalId() != null) {
            criteria.add(Restrictions.eq("externalId", evt.getExternalId()));
        } else {
            criteria.add(Restrictions.eq("date", evt.getDate())).add(Restrictions.eq("evtCode", evt.getEvtCode()));
        }
        List<Evt> list = criteria.list();
        return list.isEmpty() ? null : list.get(0);
    }

    public Evt saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder) {
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.getEvt();
        session.save(evt);
        logger.info((logPrefix == null ? "" : logPrefix) + "saveEvt: " + z9.util.Logging.evtToString(evt));
        return evt;
    }

    /** Applies each delta to the stored state of its aspect of dev. */
    @SuppressWarnings("unchecked")
    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevStateDelta... deltas) {
        beginTransactionIfNotActive(session);
        for (DevStateDelta delta : deltas) {
            List<DevAspectState> list = session.createCriteria(DevAspectState.class)
                    .add(Restrictions.eq("devUnid", dev.getUnid()))
                    .add(Restrictions.eq("aspect", delta.getAspect())).list();
            DevAspectState state = list.isEmpty() ? new DevAspectState() : list.get(0);
            state.setDevUnid(dev.getUnid());
            state.setAspect(delta.getAspect());
            delta.applyTo(state);
            session.saveOrUpdate(state);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + "changeDevAspectState: Dev[unid=" + dev.getUnid() + "]: " + java.util.Arrays.toString(deltas));
        }
    }

    public EncryptionKey loadEncryptionKey(Session session, Integer encryptionKeyRef) {
        return session.get(EncryptionKey.class, encryptionKeyRef);
    }
}
