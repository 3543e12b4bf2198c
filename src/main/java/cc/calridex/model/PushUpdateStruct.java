/*
 * Holds one pushed status row as plain fields that start at zero or an empty string; there are
 * only setters and getters, and no value is checked.
 */
package cc.calridex.model;

/**
 * A status that a client-mode controller pushed, as stored in the push_status table.
 */
public class PushUpdateStruct {

    private long pushId = 0;
    private long controllerId = 0;
    /**
     * Kept as one string exactly as set; nothing here parses it.
     */
    private String content = "";
    private String clientId = "";
    private String clientKey = "";
    /**
     * A bare long with 0 as its unset value; the class gives it no unit.
     */
    private long created = 0;

    public long getPushId() {
        return pushId;
    }

    public void setPushId(long pushId) {
        this.pushId = pushId;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
