package com.cydara.cueme.workbench;

import com.cydara.cueme.config.CuemeConfigurator;

/**
 * The error of a failed install, update or uninstall: its code (one of the container's error
 * codes) and its message, which defaults to the code's text.
 */
public class InstallFailure {
    public static final int UPDATE_FAILED = 103;
    public static final int UNINSTALL_FAILED = 117;
    public static final int UNINSTALL_ERROR = 118;
    public static final int INSTALL_FAILED = 119;

    private final int code;
    private String message;

    public InstallFailure(int code) {
        this.code = code;
        // The text is looked up by the code in decimal, e.g. 119 looks up "119".
        this.message = CuemeConfigurator.getErrorCodes().get(String.valueOf(code));
    }

    public int getCode() {
        return code;
    }

    /**
     * Replaces the code's default text.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
