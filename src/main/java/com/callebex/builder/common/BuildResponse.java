package com.callebex.builder.common;

/**
 * Answer of /cli/poll, read by Gson: STATUS is SUCCESS, FAIL or still in progress.
 */
public class BuildResponse {
    /**
     * Gson matches these field names to the JSON keys, so renaming them breaks parsing.
     */
    private String STATUS;
    private String SHOW_MSG;

    public String getSTATUS() {
        return STATUS;
    }

    public String getSHOW_MSG() {
        return SHOW_MSG;
    }
}
