// Stand-in for the LoopBack Android REST client: this device's push installation, saved as a model.
package com.strongloop.android.loopback;

import android.content.Context;

public class LocalInstallation extends Model {

    /**
     * The context is ignored and no earlier installation id is read back, unlike LoopBack's, which
     * keeps that id in shared preferences.
     */
    public LocalInstallation(Context context, RestAdapter adapter) {
        setRepository(adapter.createRepository(InstallationRepository.class));
        put("deviceType", "android");
    }

    /** The installation model's calls. */
    public static class InstallationRepository extends ModelRepository<LocalInstallation> {
        public InstallationRepository() {
            super("installation", LocalInstallation.class);
        }
    }

    @Override
    public String getId() {
        Object id = super.getId();
        return id == null ? null : String.valueOf(id);
    }

    public void setAppId(String appId) {
        put("appId", appId);
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public String getUserId() {
        Object id = get("userId");
        return id == null ? null : String.valueOf(id);
    }

    public void setDeviceToken(String deviceToken) {
        put("deviceToken", deviceToken);
    }

    public String getDeviceToken() {
        return (String) get("deviceToken");
    }
}
