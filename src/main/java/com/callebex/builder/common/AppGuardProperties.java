/*
 * Loads appguard.properties, or the file it is given, into one shared Properties object and serves
 * its values through static getters. getInstance must run before any getKey or getAllKeys call,
 * since those read the shared instance. Each later getInstance call reloads that same instance
 * from the named file.
 */
package com.callebex.builder.common;

import com.callebex.builder.exception.AppGuardBuilderException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class AppGuardProperties {
    private static final String DEFAULT_PROPERTIES = "appguard.properties";
    private static AppGuardProperties mInstance = null;
    private final Properties mProperties = new Properties();

    private AppGuardProperties() {
    }

    public static AppGuardProperties getInstance(String propFile) throws AppGuardBuilderException {
        if (mInstance == null) {
            mInstance = new AppGuardProperties();
        }
        String path = propFile == null ? DEFAULT_PROPERTIES : propFile;
        // Clearing first means keys from a file loaded earlier cannot survive into the new one.
        mInstance.mProperties.clear();
        try (InputStream in = new FileInputStream(path)) {
            mInstance.mProperties.load(in);
        } catch (IOException e) {
            // The message names the path that failed, so a missing file can be told apart from a
            // wrong one.
            throw new AppGuardBuilderException("Can not read property file : " + path);
        }
        return mInstance;
    }

    public static String getKey(String key) {
        return getKey(key, "");
    }

    /**
     * Values come back trimmed, so "certKey= abc " reads as "abc"; an absent key gives the
     * default, which is "" through the one-argument form.
     */
    public static String getKey(String key, String defaultValue) {
        return mInstance.mProperties.getProperty(key, defaultValue).trim();
    }

    public static Set<Object> getAllKeys() {
        return mInstance.mProperties.keySet();
    }
}
