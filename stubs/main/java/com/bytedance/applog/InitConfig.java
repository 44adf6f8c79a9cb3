// Stand-in for ByteDance AppLog's start-up configuration: app id, channel and switches.
package com.bytedance.applog;

public class InitConfig {
    final String appId;
    final String channel;
    boolean logEnable;
    boolean enablePlay;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }
}
