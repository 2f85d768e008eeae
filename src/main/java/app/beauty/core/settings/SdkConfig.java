/*
 * Credential holder; getCredentials returns a new instance on each call, so both getters return
 * null.
 */
package app.beauty.core.settings;

/**
 * 授权凭证来自厂商的授权服务，本项目没有：没有任何地方设置它们
 */
public class SdkConfig {

    private String appId;
    private String appKey;

    public static SdkConfig getCredentials() {
        return new SdkConfig();
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
