/*
 * Holds the init reply: the privacy and register agreement values and a config. Its fields are
 * filled by name, as Gson does, and are null when the reply lacks them.
 */
package com.ixsanor.mysdk.model;

/**
 * 初始化结果：协议地址和配置。
 */
public class InitModel {
    private Agreement agreement;
    private Config config;

    public Agreement getAgreement() {
        return agreement;
    }

    public Config getConfig() {
        return config;
    }

    public static class Agreement {
        private String privacy;
        private String register;

        public String getPrivacy() {
            return privacy;
        }

        public String getRegister() {
            return register;
        }
    }

    public static class Config {
        /**
         * The underscore name must match the JSON key under Gson's default naming; a missing key
         * leaves 0.
         */
        private int sub_limit;

        public int getSub_limit() {
            return sub_limit;
        }
    }
}
