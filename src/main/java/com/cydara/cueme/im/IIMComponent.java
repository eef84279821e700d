package com.cydara.cueme.im;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Contract for a component driven by an IM, covering setup, lifecycle transitions, state save and
 * restore, and event listeners.
 */
public interface IIMComponent {
    
    /**
     * Receives the component's configuration as a Hashtable. Hashtable rejects null keys and
     * values, so callers cannot pass nulls in it.
     */
    public void init(Hashtable<String, Object> properties) throws Exception;
    /**
     * Counterpart of init, run when the component is discarded.
     */
    public void unInit() throws Exception;
    
    /**
     * Sets the base value later returned unchanged by getBase.
     */
    public void setBase(String base);
    public String getBase();
    
    /**
     * Identifies this component as the source of what it produces.
     */
    public String getSourceId();
    
    /**
     * Sets the IMHandler object responsible for events to interact with an IM Component. 
     * 
     * @param handler IM object with event handling APIs. 
     */
    public void setIMHandler(IM handler);
    
    /**
     * Informs IM Component that it is added to the UI state or added to the container. 
     * 
     * Example of IM Control adding to the screen.
     */
    public void imReady();
    
    /**
     * Implements component's behavior when component is suspended or background.
     */
    public void onContainerBackground() throws Exception;
    
    /**
     * Implements component's behavior when component is resumed or foreground.
     */
    public void onContainerForeground() throws Exception;
    
    /**
     * Implements component's behavior when application is in background.
     */
    public void onApplicationBackground() throws Exception;

    /**
     * Implements component's behavior when application is in foreground.
     */
    public void onApplicationForeground() throws Exception;
    
    /**
     * API to perform any additional save state operations of the IM component.  
     * 
     * For IM components that provide any state of their own, this API can be overriden to make 
     * any state info(Vendor specific info) collected from underlying IM control that has been responsible to return 
     * the state to JSON.  
     */
    public JSONObject onSaveState() throws Exception;
        
    /**
     * API to perform any additional restore state operations on the IM component.
     * 
     * For IM components that provide any state of their own, this API can be overriden to perform 
     * any state info(Vendor specific info) preparation from the saved JSON object and set the information to 
     * underlying IM control that is responsible to restore state information at hand.
     */
    public boolean onRestoreState(Hashtable<String, Object> persistanceData, JSONObject state) throws Exception;
    
    /**
     * API to perform any additional processing with the incoming IMEvent.  
     */
    public void handleEvent(IMEvent event);
    
    /**
     * API to perform any additional event listeners addition to 
     * the IM component.  
     */
    public boolean addEventListener(String event, String callback);
     
    /**
     * API to perform any additional event listeners removal to 
     * the IM component.  
     */
    public boolean removeEventListener(String event, String callback);
    
    /**
     * API to perform any additional event listeners removal to 
     * the IM component.  
     */
    public boolean removeEventListeners();
    
    /**
     * API to perform any additional operations as part of IM Component 
     * getting removed from UI state or from the container. 
     * 
     * Some of the possible ways of which the IM Control is getting removed is,
     * 
     * 1. UI State switching
     * 2. Child IM Control removal from IM container
     * 3. Overlay Control (CueMe/Dialog(popup, alert)) going background
     */
    public void clearStateInfo();
}
