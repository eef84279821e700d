/*
 * Error with a numeric code, a short message key and a description, rendered as JSON for event
 * payloads. Shared instances live in CameraComponentExceptionGeneral. Each toJson call builds a
 * new object, so the shared instance's fields are never changed by callers.
 */
package com.cydara.mmi.camera;

import org.json.JSONObject;

class CameraComponentException extends Exception{
    public final int errorCode;
    public final String errorMessage;
    public final String errorDescription;

    public CameraComponentException(int errorCode,String errorMessage,String errorDescription,Throwable cause) {
        super(errorDescription, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDescription = errorDescription;
    }

    /**
     * putOpt skips null values, so a null field leaves its key out instead of writing a JSON null.
     */
    public JSONObject toJson(){
        JSONObject retVal = new JSONObject();
        try{
            retVal.putOpt("errorCode",this.errorCode);
            retVal.putOpt("errorMessage",this.errorMessage);
            retVal.putOpt("errorDescription",this.errorDescription);
        }catch (Exception e){
        }
        return retVal;
    }

    /**
     * A null customErrorDescription falls back to the stored description.
     */
    public JSONObject toJson(String customErrorDescription){
        JSONObject retVal = new JSONObject();
        try{
            retVal.putOpt("errorCode",this.errorCode);
            retVal.putOpt("errorMessage",this.errorMessage);
            retVal.putOpt("errorDescription",customErrorDescription == null ? this.errorDescription : customErrorDescription);
        }catch (Exception e){
        }
        return retVal;
    }

    /**
     * Adds a "request" object echoing the failed event name and data. String and JSONObject data
     * are stored as they are; other data is stored as its string form. A null event name adds no
     * "request" key.
     */
    public JSONObject toJson(String customErrorDescription,String requestEventNameForFailedResponse,Object requestEventDataForFailedResponse){
        JSONObject retVal = toJson(customErrorDescription);
        try{
            if(requestEventNameForFailedResponse != null){
                JSONObject requestPayload = new JSONObject();
                requestPayload.putOpt("eventName",requestEventNameForFailedResponse);
                if(requestEventDataForFailedResponse != null){
                    if(requestEventDataForFailedResponse instanceof String){
                        requestPayload.putOpt("eventData",(String)requestEventDataForFailedResponse);
                    }else if(requestEventDataForFailedResponse instanceof JSONObject){
                        requestPayload.putOpt("eventData",(JSONObject)requestEventDataForFailedResponse);
                    }else{
                        requestPayload.putOpt("eventData",""+requestEventDataForFailedResponse);
                    }
                }
                retVal.putOpt("request",requestPayload);
            }
        }catch (Exception e){
        }
        return retVal;
    }

    public String toJsonString(){
        return toJson().toString();
    }

    /**
     * Uses the plain three-field form of toJson.
     */
    @Override
    public String toString() {
        return "CameraComponentException: " + toJsonString();
    }
}
