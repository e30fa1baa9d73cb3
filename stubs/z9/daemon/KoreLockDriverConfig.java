// Stands in for the daemon's KoreLock driver settings; a null value means the driver's default.
package z9.daemon;

public class KoreLockDriverConfig {
    private Integer numExecutorThreads;
    private Boolean useAuthorizationCode;
    private String apiClientId;
    private String apiClientSecret;
    private String apiUrl;
    private Boolean allowLocalDoorCreation;

    public Integer getNumExecutorThreads() {
        return numExecutorThreads;
    }

    public void setNumExecutorThreads(Integer numExecutorThreads) {
        this.numExecutorThreads = numExecutorThreads;
    }

    public Boolean getUseAuthorizationCode() {
        return useAuthorizationCode;
    }

    public void setUseAuthorizationCode(Boolean useAuthorizationCode) {
        this.useAuthorizationCode = useAuthorizationCode;
    }

    public String getApiClientId() {
        return apiClientId;
    }

    public void setApiClientId(String apiClientId) {
        this.apiClientId = apiClientId;
    }

    public String getApiClientSecret() {
        return apiClientSecret;
    }

    public void setApiClientSecret(String apiClientSecret) {
        this.apiClientSecret = apiClientSecret;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public Boolean getAllowLocalDoorCreation() {
        return allowLocalDoorCreation;
    }

    public void setAllowLocalDoorCreation(Boolean allowLocalDoorCreation) {
        this.allowLocalDoorCreation = allowLocalDoorCreation;
    }
}
