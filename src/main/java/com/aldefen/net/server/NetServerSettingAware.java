/*
 * Only handlers in NetServer's fixed list receive this, after setting.netServer is set.
 */
package com.aldefen.net.server;

/**
 * NetServer 创建时会把配置交给实现了此接口的 OnFragment
 */
public interface NetServerSettingAware {

    void setNetServerSetting(NetServerSetting netServerSetting);
}
