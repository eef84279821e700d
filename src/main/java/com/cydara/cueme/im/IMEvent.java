package com.cydara.cueme.im;

/**
 * An event between an app's components: its type, the component that raised it, the target it
 * names (an element, a callback or a window of the receiver) and its data.
 */
public class IMEvent {
    private final String sourceId;
    private final String type;
    private final String target;
    private final Object data;
    /**
     * The IM in this program always builds events with false.
     */
    private final boolean secure;

    public IMEvent(String sourceId, String type, String target, Object data, boolean secure) {
        this.sourceId = sourceId;
        this.type = type;
        this.target = target;
        this.data = data;
        this.secure = secure;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * The event name the SCXML document's transitions match.
     */
    public String getTypeStr() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public Object getData() {
        return data;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public String toString() {
        // The data is printed through its own toString, and the IM logs these events.
        return "IMEvent[source=" + sourceId + ", type=" + type + ", target=" + target + ", data=" + data + "]";
    }
}
