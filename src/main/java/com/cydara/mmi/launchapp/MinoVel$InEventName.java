package com.cydara.mmi.launchapp;

/**
 * Incoming event names must match a constant exactly, case included.
 */
enum MinoVel$InEventName
{
    launch, 
    addContact, 
    showAlarm, 
    setAlarm, 
    deleteAlarm, 
    snoozeAlarm, 
    email, 
    print, 
    sms, 
    openAppSettings, 
    openDeviceSettings, 
    openBrowser, 
    closeBrowser, 
    getLaunchSupport, 
    share, 
    NONE;
    
    /**
     * An unknown or null name maps to NONE instead of throwing.
     */
    public static MinoVel$InEventName get(final String name) {
        MinoVel$InEventName eventName;
        try {
            eventName = valueOf(name);
        }
        catch (Exception ex) {
            eventName = NONE;
        }
        
        return eventName;
    }
}
