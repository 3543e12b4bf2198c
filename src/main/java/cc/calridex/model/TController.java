/*
 * Serializable model of one controller: connection settings, credentials, refresh rate and naming
 * flag, plus its sensors kept in category lists and one combined list. Each add method puts the
 * sensor into its category list and into all_sensors. Each remove method takes it out of both.
 * resetAll clears every list, but the single-category reset methods leave all_sensors untouched.
 * The jobs read getAll_sensors and the connection fields.
 */
package cc.calridex.model;

import java.io.Serializable;
import java.util.Vector;

public class TController implements Serializable {

    /**
     * Sets how many placeholder slots getAll_sensors_plus_fake puts ahead of the real sensors. It
     * is a mutable static, so changing it changes the padding for every controller.
     */
    public static int GROUP_SENSORS_POSITION = 5;
    
    /**
     * Network type codes are strings; WatchdogJob passes the client code to
     * Db.getControllersForType.
     */
    public static String NETWORK_TYPE_CLIENT = "2";
    public static String NETWORK_TYPE_SERVER = "1";

    private static final long serialVersionUID = 7112282351631604684L;

    /**
     * Model names are compared case-insensitively against device names reported by the device and
     * stored for the controller.
     */
    public static String MODEL_TCW240B = "TCW240B";
    public static String MODEL_TCW181B_CM = "TCW181B-CM";
    public static String MODEL_TCW122B_CM = "TCW122B-CM";
    public static String MODEL_TCG120 = "TCG120";
    public static String MODEL_UNKNOWN = "unknown";
    
    private long id = 0;
    private long userId = 0;
    private String deviceHost = "";
    private String deviceName = "";
    private String deviceIp = "";
    private String deviceFwVer = "";
    private String deviceId = "";
    private String location = "";
    private String devicePort = "";
    /**
     * A new controller counts as online until something sets it otherwise.
     */
    private boolean online = true;
    private boolean hasAlarm = false;
    private String username = "";
    private String password = "";
    private String deviceKey = "";
    /**
     * Kept as text; WatchdogJob parses it with Integer.parseInt, so it must hold digits only
     * there.
     */
    private String refreshRate = "";
    /**
     * TcwJob treats only the exact value "1" as enabling name copying.
     */
    private String copyNames = "";

    /**
     * Holds every sensor from the four category lists, in insertion order across categories.
     */
    private Vector<TSensor> all_sensors = new Vector<TSensor>();
    private Vector<TSensor> sensors = new Vector<TSensor>();
    private Vector<TSensor> dInputs = new Vector<TSensor>();
    private Vector<TSensor> aInputs = new Vector<TSensor>();
    private Vector<TSensor> relays = new Vector<TSensor>();

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(String refreshRate) {
        this.refreshRate = refreshRate;
    }

    public boolean isHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    /**
     * Clears the four category lists and the combined list, leaving the controller with no
     * sensors.
     */
    public void resetAll() {
        this.resetSensors();
        this.resetAInputs();
        this.resetDInputs();
        this.resetRelays();
        this.all_sensors.clear();

    }

    /**
     * Clears only the category list; the same sensors remain in all_sensors.
     */
    public void resetSensors() {
        this.sensors.clear();
    }

    public void resetDInputs() {
        this.dInputs.clear();
    }

    public void resetAInputs() {
        this.aInputs.clear();
    }

    public void resetRelays() {
        this.relays.clear();
    }

    /**
     * Adds to the combined list only, without putting the sensor in any category.
     */
    public void addTSensor(TSensor sensor) {
        this.all_sensors.add(sensor);
    }

    public void addSensor(TSensor sensor) {
        this.sensors.add(sensor);
        addTSensor(sensor);
    }

    public void addDInput(TSensor dInput) {
        this.dInputs.add(dInput);
        addTSensor(dInput);
    }

    public void addAInput(TSensor aInput) {
        this.aInputs.add(aInput);
        addTSensor(aInput);
    }

    /**
     * Vector.remove drops the first entry equal to the argument. TSensor does not override equals,
     * so that is the same instance. The argument is returned whether or not it was present.
     */
    public TSensor removeSensor(TSensor sensor) {
        this.sensors.remove(sensor);
        return removeTSensor(sensor);
    }

    public TSensor removeDInput(TSensor dInput) {
        this.dInputs.remove(dInput);
        return removeTSensor(dInput);
    }

    public TSensor removeAInput(TSensor aInput) {
        this.aInputs.remove(aInput);
        return removeTSensor(aInput);
    }

    public TSensor removeRelay(TSensor relay) {
        this.relays.remove(relay);
        return removeTSensor(relay);
    }

    public TSensor removeTSensor(TSensor sensor) {
        this.all_sensors.remove(sensor);
        return sensor;
    }

    public void addRelay(TSensor relay) {
        this.relays.add(relay);
        addTSensor(relay);
    }

    /**
     * Returns a new array each call, so changing the array does not alter the stored list.
     */
    public TSensor[] _getSensors() {
        return sensors.toArray(new TSensor[0]);
    }

    /**
     * Any index outside 0..size-1, including negative ones, yields null rather than an exception.
     */
    public TSensor getTSensor(int index) {
        if (index <= (this.all_sensors.size() - 1) && index >= 0) {
            return this.all_sensors.elementAt(index);
        }
        return null;
    }

    public TSensor[] _getdInputs() {
        return dInputs.toArray(new TSensor[0]);
    }

    public TSensor[] _getaInputs() {
        return aInputs.toArray(new TSensor[0]);
    }

    public TSensor[] _getRelays() {
        return relays.toArray(new TSensor[0]);
    }

    public String getDeviceHost() {
        return deviceHost;
    }

    public void setDeviceHost(String deviceHost) {
        this.deviceHost = deviceHost;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceFwVer() {
        return deviceFwVer;
    }

    public void setDeviceFwVer(String deviceFwVer) {
        this.deviceFwVer = deviceFwVer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the live vector; TcwJob iterates it directly, so adding or removing during that loop
     * would break its iteration.
     */
    public Vector<TSensor> getAll_sensors() {
        return all_sensors;
    }
    
    /** Returns all sensors preceded by GROUP_SENSORS_POSITION + 1 empty placeholder sensors.
     */
    public TSensor[] getAll_sensors_plus_fake() {
        
        // With the default position 5 and three real sensors, the array has length 9: slots 0 to 5
        // hold new empty TSensors and slots 6 to 8 hold the real ones in order.
        TSensor[] all = all_sensors.toArray(new TSensor[0]);
        TSensor[] allFake = new TSensor[all.length + TController.GROUP_SENSORS_POSITION + 1];
        
        for(int i=0;i<TController.GROUP_SENSORS_POSITION+1;i++) {
            allFake[i] = new TSensor();
        }
        
        for(int i=0;i<all.length;i++) {
            allFake[TController.GROUP_SENSORS_POSITION+1+i] = all[i];
        }        

        return allFake;
    }

    /**
     * Replacing one list through a setter does not update the others, so a caller must keep
     * all_sensors consistent with the category lists.
     */
    public void setAll_sensors(Vector<TSensor> all_sensors) {
        this.all_sensors = all_sensors;
    }

    public Vector<TSensor> getSensors() {
        return sensors;
    }

    public void setSensors(Vector<TSensor> sensors) {
        this.sensors = sensors;
    }

    public Vector<TSensor> getdInputs() {    	
        return dInputs;
    }

    public void setdInputs(Vector<TSensor> dInputs) {
        this.dInputs = dInputs;
    }

    public Vector<TSensor> getaInputs() {
        return aInputs;
    }

    public void setaInputs(Vector<TSensor> aInputs) {
        this.aInputs = aInputs;
    }

    public Vector<TSensor> getRelays() {
        return relays;
    }

    public void setRelays(Vector<TSensor> relays) {
        this.relays = relays;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public void setDevicePort(String devicePort) {
        this.devicePort = devicePort;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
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

    public String getCopyNames() {
        return copyNames;
    }

    public void setCopyNames(String copyNames) {
        this.copyNames = copyNames;
    }

}
