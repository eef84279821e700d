package com.cydara.cueme.workbench;

/**
 * Container error codes reported to the workbench page.
 */
public interface IHttpResponse {
    /** "Application Launch Failed". */
    Integer LAUNCH_FAILED = 127;
}
