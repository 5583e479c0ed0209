package cn.tellarel.lua;

/** The scripts' config from lua/conf.json, stored as JSON. */
final class LuaConfig {
    String version;
    boolean encryptable;

    /**
     * Both values are kept exactly as given; nothing is checked here.
     */
    LuaConfig(String version, boolean encryptable) {
        this.version = version;
        this.encryptable = encryptable;
    }
}
