/*
 * Process-wide state held in static fields: one screen sets a value and any later screen reads the
 * same field, with no copy per screen. The fields are public, so code may bypass the getters and
 * setters, and both paths touch the same field.
 */
package com.nornenix.model;

import java.util.ArrayList;

/** The values the host app hands to NPHomePage, and what the screens hand on to each other. */
public final class AppConfig {
    /**
     * The strings start empty rather than null, so reading one before the host sets it gives an
     * empty string.
     */
    public static String sessionId = "";
    public static String accessKey = "";
    public static String appName = "";
    public static String latitude = "";
    public static String longitude = "";
    public static String geoLocation = "";
    public static String colour = "";
    public static String baseUrl = "";
    public static int dbVersion = 1;
    /**
     * Starts true, so a fresh process treats the menu as pending until setMenuPending(false) is
     * called.
     */
    public static boolean menuPending = true;
    /**
     * An empty array rather than null, so a loop over the rights runs zero times before they are
     * set.
     */
    public static String[] rights = new String[0];
    /**
     * These lists are created once, at class load; the setters below replace the reference, so
     * code that kept the old list keeps reading the old contents.
     */
    public static ArrayList<WalletReportItem> walletReportItems = new ArrayList<>();
    public static ArrayList<AepsReportItem> aepsItems = new ArrayList<>();
    public static ArrayList<ServiceItem> serviceList = new ArrayList<>();

    /**
     * The private constructor stops instances, so everything is reached through the class.
     */
    private AppConfig() {
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String value) {
        sessionId = value;
    }

    public static String getAccessKey() {
        return accessKey;
    }

    public static void setAccessKey(String value) {
        accessKey = value;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String value) {
        appName = value;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String value) {
        latitude = value;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String value) {
        longitude = value;
    }

    public static String getGeoLocation() {
        return geoLocation;
    }

    public static void setGeoLocation(String value) {
        geoLocation = value;
    }

    public static String getColour() {
        return colour;
    }

    public static void setColour(String value) {
        colour = value;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String value) {
        baseUrl = value;
    }

    public static int getDbVersion() {
        return dbVersion;
    }

    public static void setDbVersion(int value) {
        dbVersion = value;
    }

    public static boolean isMenuPending() {
        return menuPending;
    }

    public static void setMenuPending(boolean value) {
        menuPending = value;
    }

    public static String[] getRights() {
        // Returns the array itself, so writing into it changes what every later caller sees.
        return rights;
    }

    public static void setRights(String[] value) {
        rights = value;
    }

    public static ArrayList<WalletReportItem> getWalletReportItems() {
        // Also the shared list itself, so adding to it changes the list other screens read.
        return walletReportItems;
    }

    public static void setWalletReportItems(ArrayList<WalletReportItem> value) {
        walletReportItems = value;
    }

    public static ArrayList<AepsReportItem> getAepsItems() {
        return aepsItems;
    }

    public static void setAepsItems(ArrayList<AepsReportItem> value) {
        aepsItems = value;
    }

    public static ArrayList<ServiceItem> getServiceList() {
        return serviceList;
    }

    public static void setServiceList(ArrayList<ServiceItem> value) {
        serviceList = value;
    }
}
