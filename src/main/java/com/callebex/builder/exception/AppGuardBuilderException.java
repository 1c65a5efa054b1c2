/*
 * Checked exception the requestors throw, carrying either message text or a wrapped cause.
 */
package com.callebex.builder.exception;

public class AppGuardBuilderException extends Exception {

    private static final long serialVersionUID = 3313607676938899878L;

	public AppGuardBuilderException(String msg) {
        super(msg);
    }

    public AppGuardBuilderException(Exception cause) {
        super(cause);
    }
}
