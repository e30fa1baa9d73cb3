// Stands in for the daemon's OauthDriverHelper.
package z9.drivers.apisync;

import org.hibernate.Session;
import org.slf4j.Logger;
import z9.db.DbFacade;
import z9.om.EncryptionKey;
import z9.om.dev.DevAuthenticationType;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the daemon's OauthDriverHelper: picks the OAuth credentials of a controller and keeps its tokens in
 * the database (as EncryptionKey rows referenced by the controller's config).
 */
public class OauthDriverHelper {
    private final Logger logger;
    private final DbFacade dbFacade;
    private final boolean saveTokens;
    private final String apiClientId;
    private final String apiClientSecret;
    private final boolean useAuthorizationCode;
    private final String redirectUri;

    public OauthDriverHelper(Logger logger, DbFacade dbFacade, boolean saveTokens, String apiClientId,
                             String apiClientSecret, boolean useAuthorizationCode, String redirectUri) {
        this.logger = logger;
        this.dbFacade = dbFacade;
        this.saveTokens = saveTokens;
        this.apiClientId = apiClientId;
        this.apiClientSecret = apiClientSecret;
        this.useAuthorizationCode = useAuthorizationCode;
        this.redirectUri = redirectUri;
    }

    /**
     * OAUTH: the configured API client, and the controller's password as the authorization code when the
     * authorization-code flow is on. CLIENT_ID_SECRET (or none): the controller's username/password, else the
     * configured API client.
     */
    public OauthAuthenticationCredentials getOauthAuthenticationCredentials(Integer controllerUnid,
                                                                            DevAuthenticationType type,
                                                                            String username, String password,
                                                                            String scope, String logPrefix,
                                                                            boolean logIt) {
        OauthAuthenticationCredentials credentials;
        if (type == DevAuthenticationType.OAUTH) {
            credentials = new OauthAuthenticationCredentials(apiClientId, apiClientSecret,
                    useAuthorizationCode ? password : null, redirectUri);
        } else {
            credentials = new OauthAuthenticationCredentials(
                    isBlank(username) ? apiClientId : username,
                    isBlank(password) ? apiClientSecret : password,
                    null, null);
        }
        if (logIt) {
            logger.info(logPrefix + "OAuth credentials of controllerUnid=" + controllerUnid + ": type=" + type
                    + ", clientId=" + credentials.getClientId()
                    + ", authorizationCode=" + (credentials.getAuthorizationCode() == null ? "none" : "********"));
        }
        return credentials;
    }

    /** Erases the controller's password (a used authorization code); true when done. */
    public boolean clearPasswordOnController(Integer controllerUnid, String logPrefix) {
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            Controller controller = session.get(Controller.class, controllerUnid);
            if (controller == null) {
                logger.warn(logPrefix + "clearPasswordOnController: no Controller with unid=" + controllerUnid);
                return false;
            }
            controller.setPassword(null);
            DbFacade.flushAndCommit(session);
            return true;
        } catch (RuntimeException e) {
            logger.warn(logPrefix + "clearPasswordOnController: " + e, e);
            return false;
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    /**
     * Stores both tokens as new EncryptionKey rows referenced by the controller's config (access token:
     * encryptionKeyRef, refresh token: encryptionKeyRefNext), deleting the rows they replace, and erases the
     * controller's password, the code they were got with. True when saved.
     */
    public boolean saveAccessTokenAndRefreshToken(Integer controllerUnid, String logPrefix, String accessToken,
                                                  String refreshToken) {
        if (!saveTokens) {
            return false;
        }
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            Controller controller = session.get(Controller.class, controllerUnid);
            if (controller == null) {
                logger.warn(logPrefix + "saveAccessTokenAndRefreshToken: no Controller with unid=" + controllerUnid);
                return false;
            }
            ControllerConfig config = controller.getControllerConfig();
            Integer oldAccessRef = config.getEncryptionKeyRef();
            Integer oldRefreshRef = config.getEncryptionKeyRefNext();
            config.setEncryptionKeyRef(saveKey(session, accessToken));
            config.setEncryptionKeyRefNext(saveKey(session, refreshToken));
            controller.setPassword(null);
            deleteKey(session, oldAccessRef);
            deleteKey(session, oldRefreshRef);
            DbFacade.flushAndCommit(session);
            if (logger.isDebugEnabled()) {
                logger.debug(logPrefix + "saveAccessTokenAndRefreshToken: saved for controllerUnid=" + controllerUnid);
            }
            return true;
        } catch (RuntimeException e) {
            logger.warn(logPrefix + "saveAccessTokenAndRefreshToken: " + e, e);
            return false;
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    private static Integer saveKey(Session session, String token) {
        EncryptionKey key = new EncryptionKey();
        key.setBytes(token.getBytes(StandardCharsets.US_ASCII));
        session.save(key);
        return key.getUnid();
    }

    private static void deleteKey(Session session, Integer unid) {
        if (unid != null) {
            EncryptionKey key = session.get(EncryptionKey.class, unid);
            if (key != null) {
                session.delete(key);
            }
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
