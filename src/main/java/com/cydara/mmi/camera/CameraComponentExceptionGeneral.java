/*
 * Holds shared error instances with fixed codes, used through toJson to build event payloads.
 */
package com.cydara.mmi.camera;

final class CameraComponentExceptionGeneral {
    public static final CameraComponentException INVALID_EVENT_TARGET = new CameraComponentException(1000,"invalid_event_target","Invalid event target",null);
    public static final CameraComponentException INVALID_EVENT_DATA = new CameraComponentException(1001,"invalid_event_data","Invalid event data.",null);

    public static final CameraComponentException SDK_ERROR = new CameraComponentException(1002,"sdk_error","SDK error.",null);
    public static final CameraComponentException CAMERA_ERROR = new CameraComponentException(1003,"camera_error","camera error",null);
    /**
     * CameraComponent sends this for denied or failed permission requests, with its description
     * sometimes replaced by exception text.
     */
    public static final CameraComponentException PERMISSIONS_ERROR = new CameraComponentException(8888,"permission_error","User denied requested permissions.",null);
    public static final CameraComponentException UNKNOWN_ERROR = new CameraComponentException(9999,"unknown_error","unknown error.",null);

}
