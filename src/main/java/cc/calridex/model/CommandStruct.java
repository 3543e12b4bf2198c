/*
 * Carries one queued relay command to Monitor.toggleRelay, which reads its address, credentials,
 * key and value. Every field starts at zero or an empty string, so a getter returns null only
 * after its setter was given null.
 */
package cc.calridex.model;

/**
 * A relay command taken from the queue table, with the address and credentials
 * of the controller it is sent to.
 */
public class CommandStruct {

    // values of queue.status (1 is pending)
    public static String STATUS_EXECUTING = "2";
    public static String STATUS_FINISHED = "3";
    public static String STATUS_FAILED = "4";

    // values of queue.commands
    public static String COMMAND_TOGGLE = "toggle";
    public static String COMMAND_PULSE = "pulse";

    private long queueId = 0;
    private long controllerId = 0;
    private long sensorId = 0;
    private String targetIp = "";
    private String targetPort = "";
    /**
     * Sent as the query ?key=value without URL encoding, so key and value must not contain &, =,
     * spaces or other characters that would change the request.
     */
    private String key = "";
    private String value = "";
    /**
     * An empty or null username sends no Authorization header; otherwise username:password goes
     * out as HTTP Basic, with a null password counting as empty.
     */
    private String username = "";
    private String password = "";
    private String command = "";

    public long getQueueId() {
        return queueId;
    }

    public void setQueueId(long queueId) {
        this.queueId = queueId;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public String getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(String targetPort) {
        this.targetPort = targetPort;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
