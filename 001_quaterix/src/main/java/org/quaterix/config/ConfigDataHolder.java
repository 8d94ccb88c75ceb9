/*
 * Holds the hub and update-server addresses that other code reads through the getters. The values
 * live in static fields that start at production defaults. init may switch them to test defaults,
 * then replaces each one with the configured address when that address parses as both a URL and a
 * URI and differs from voidUrl. getInstance returns a single shared instance, but because the
 * fields are static, init and reset change what every caller sees.
 */
package org.quaterix.config;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Холдер хранит адреса хаба и сервера обновлений, в том числе для работы с тестовым стэндом
 */
public class ConfigDataHolder {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigDataHolder.class);

    private ConfigDataHolder() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation runs that only once.
     */
    private static final class SingletonHolder {
        static final ConfigDataHolder instance = new ConfigDataHolder();
    }

    public static ConfigDataHolder getInstance() {
        return SingletonHolder.instance;
    }

    private static String testServerUpdatesPath = "https://update-beta.vendor.example/";
    private static String testBaseUrl = "https://hub-beta.vendor.example/";
    private static String serverUpdatesPath = "https://update.vendor.example/";
    private static String baseUrl = "https://hub.vendor.example/";
    private static String voidUrl = "https:///";

    public void init(ProxyConfig proxyConfig){
        if (proxyConfig.isUseTestUrl()){
            baseUrl = testBaseUrl;
            serverUpdatesPath = testServerUpdatesPath;
            setUrls(proxyConfig);
        } else {
            setUrls (proxyConfig);
        }

    }

    private void setUrls(ProxyConfig proxyConfig) {
        // A configured hub address replaces the current one only when it is valid and differs from
        // voidUrl. voidUrl itself is skipped silently, while any other rejected value is logged as
        // an error. For example, with the test flag set and the hub configured as voidUrl, baseUrl
        // stays at the test default.
        if (isValidURL(proxyConfig.getHubUrl()) && !proxyConfig.getHubUrl().equals(voidUrl)) {
            baseUrl = proxyConfig.getHubUrl();
            LOG.info("Set HUB URL : " + proxyConfig.getHubUrl());
        } else {
            if (!proxyConfig.getHubUrl().equals(voidUrl)) LOG.error(proxyConfig.getHubUrl() + " is not valid");
            LOG.info("Use HUB URL : " + baseUrl);
        }
        if (isValidURL(proxyConfig.getServerUrl()) && !proxyConfig.getServerUrl().equals(voidUrl)){
            serverUpdatesPath = proxyConfig.getServerUrl();
            LOG.info("Set Server Updates URL : " + proxyConfig.getServerUrl());
        } else {
            if (!proxyConfig.getServerUrl().equals(voidUrl)) LOG.error(proxyConfig.getServerUrl() + " is not valid");
            LOG.info("Use Server Updates URL : " + serverUpdatesPath);
        }

    }


    public String getServerUpdatesPath() {
        return serverUpdatesPath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * new URL rejects unknown protocols and malformed specs; toURI additionally rejects characters
     * that URI syntax forbids, such as a space in the path.
     */
    private boolean isValidURL(String url)
    {
        URL u = null;

        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }

        try {
            u.toURI();
        } catch (URISyntaxException e) {
            return false;
        }
        return true;
    }

    /**
     * init only ever overwrites the statics, so this is how they return to the initial defaults,
     * for example before a second init without the test flag.
     */
    public static void reset(){
        testServerUpdatesPath = "https://update-beta.vendor.example/";
        testBaseUrl = "https://hub-beta.vendor.example/";
        serverUpdatesPath = "https://update.vendor.example/";
        baseUrl = "https://hub.vendor.example/";
        voidUrl = "https:///";
    }
}
