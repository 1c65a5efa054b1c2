/*
 * Holds two lists of AppGuard version names, public and private, and prints them as a report.
 */
package com.callebex.builder.common;

import com.callebex.builder.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ModuleList {
    private final List<String> mPublicModule = new ArrayList<>();
    private final List<String> mPrivateModule = new ArrayList<>();

    /**
     * Returns the field itself, not a copy, so callers fill the module list by adding to it.
     */
    public List<String> getPublic_module() {
        return mPublicModule;
    }

    public List<String> getPrivate_module() {
        return mPrivateModule;
    }

    /**
     * Public ["a"] and private [] print as "[Public AppGuard versions]", " a", then "[Private
     * AppGuard versions]", each ending in the platform line separator.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Public AppGuard versions]").append(Util.LINE_SEPARATOR);
        for (String module : mPublicModule) {
            builder.append(" ").append(module).append(Util.LINE_SEPARATOR);
        }
        builder.append("[Private AppGuard versions]").append(Util.LINE_SEPARATOR);
        for (String module : mPrivateModule) {
            builder.append(" ").append(module).append(Util.LINE_SEPARATOR);
        }
        return builder.toString();
    }
}
