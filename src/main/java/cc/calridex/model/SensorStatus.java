/*
 * Holds a sensor's database id and four status flags, all false by default. Only the id and the
 * two main-value flags have accessors here, and the jobs in this package read only the id.
 */
package cc.calridex.model;

public class SensorStatus {

    /**
     * Stays 0 until set, so a status built without setSensorId refers to id 0.
     */
    private long sensorId = 0;
    private boolean value1Status = false;
    private boolean value2Status = false;
    private boolean value1BinStatus = false;
    private boolean value2BinStatus = false;

    public long getSensorId() {
        return sensorId;
    }

    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }

    public boolean isValue1Status() {
        return value1Status;
    }

    public void setValue1Status(boolean value1Status) {
        this.value1Status = value1Status;
    }

    public boolean isValue2Status() {
        return value2Status;
    }

    public void setValue2Status(boolean value2Status) {
        this.value2Status = value2Status;
    }
    
    
}
