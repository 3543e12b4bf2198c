/*
 * Serializable bean for one sensor, input or relay. It has a type code, a name and id, and two
 * channels, each with a value, unit, alarm, multiplier, offset and binary value. It also carries
 * command fields, a key and a visibility flag. Every reading is held as a string. TcwJob reads the
 * values, units, alarms, key and name to build the stored rows.
 */
package cc.calridex.model;

import java.io.Serializable;

public class TSensor implements Serializable {

	private static final long serialVersionUID = -7408959102970331839L;

	/**
	 * Type codes: ordinary and climate sensors use 0 to 2, analog inputs 10, digital inputs 20 and
	 * relays 30. Nothing here checks that the code matches the controller list the sensor sits in.
	 */
	public static int TYPE_UNDEFINED = -1;
	public static int TYPE_SENSOR = 0;
	public static int TYPE_SENSOR_TEMPERATURE = 1;
	public static int TYPE_SENSOR_HUMIDITY = 2;
	public static int TYPE_ANALOG_INPUT = 10;
	public static int TYPE_DIGITAL_INPUT = 20;
	public static int TYPE_RELAY = 30;

	/**
	 * State strings used as values for digital inputs and relays.
	 */
	public static String VALUE_DI_OPEN = "OPEN";
	public static String VALUE_DI_CLOSED = "CLOSED";
	public static String VALUE_RELAY_ON = "ON";
	public static String VALUE_RELAY_OFF = "OFF";

	// Sensor parameters
    private int sensorType = TYPE_UNDEFINED;
    private String sensorName = "";
    /**
     * Defaults to "---", unlike the units, which default to "".
     */
    private String description = "---";
    private String sensorId = "";
    private int itemsNumber = 0;
    /**
     * An unset value stays "": Utils.f0 returns it unchanged because "" fails isFloat, so TcwJob
     * would store " " followed by the unit.
     */
    private String value1 = "";
    private String unit1 = "";
    /**
     * Alarms start as "0", the same value the null-writing paths store for alarms.
     */
    private String alarm1 = "0";
    private String multiplier1 = "";
    private String offset1 = "";
    private String value2 = "";
    private String unit2 = "";
    private String alarm2 = "0";
    /**
     * TcwJob formats the binary values like the main ones and stores them with unit1 and unit2.
     */
    private String valueBin1 = "";
    private String valueBin2 = "";
    private String multiplier2 = "";
    private String offset2 = "";
    // Command Form
    private String commandId = "";
    /**
     * Command defaults: pulse width "1" and control source "0".
     */
    private String pulseW = "1";
    private String controlFrom = "0";

    /**
     * Passed by TcwJob to Db as the sensor's key; it is "" until set.
     */
    private String sensorKey = "";

    /**
     * New sensors are visible by default.
     */
    private boolean visible = true;


    public String getValueBin1() {
		return valueBin1;
	}

	public void setValueBin1(String valueBin1) {
		this.valueBin1 = valueBin1;
	}

	public String getValueBin2() {
		return valueBin2;
	}

	public void setValueBin2(String valueBin2) {
		this.valueBin2 = valueBin2;
	}

	public String getControlFrom() {
		return controlFrom;
	}

	public void setControlFrom(String controlFrom) {
		this.controlFrom = controlFrom;
	}

	public String getCommandId() {
    	return commandId;
    }

	public void setCommandId(String commandId) {
    	this.commandId = commandId;
    }

	public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSensorType() {
        return sensorType;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public int getItemsNumber() {
        return itemsNumber;
    }

    public void setItemsNumber(int itemsNumber) {
        this.itemsNumber = itemsNumber;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getUnit1() {
        return unit1;
    }

    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }

    public String getAlarm1() {
        return alarm1;
    }

    public void setAlarm1(String alarm1) {
        this.alarm1 = alarm1;
    }

    public String getMultiplier1() {
        return multiplier1;
    }

    public void setMultiplier1(String multiplier1) {
        this.multiplier1 = multiplier1;
    }

    public String getOffset1() {
        return offset1;
    }

    public void setOffset1(String offset1) {
        this.offset1 = offset1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getUnit2() {
        return unit2;
    }

    public void setUnit2(String unit2) {
        this.unit2 = unit2;
    }

    public String getAlarm2() {
        return alarm2;
    }

    public void setAlarm2(String alarm2) {
        this.alarm2 = alarm2;
    }

    public String getMultiplier2() {
        return multiplier2;
    }

    public void setMultiplier2(String multiplier2) {
        this.multiplier2 = multiplier2;
    }

    public String getOffset2() {
        return offset2;
    }

    public void setOffset2(String offset2) {
        this.offset2 = offset2;
    }

    public String getPulseW() {
    	return pulseW;
    }

	public void setPulseW(String pulseW) {
		this.pulseW = pulseW;
	}

	public String getSensorKey() {
		return sensorKey;
	}

	public void setSensorKey(String sensorKey) {
		this.sensorKey = sensorKey;
	}
	
}
