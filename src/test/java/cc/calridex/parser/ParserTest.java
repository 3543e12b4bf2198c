/*
 * Parses the status XML files in stubs/ with the parser that ParserFactory gives for the model
 * Monitor.detectDeviceName finds. It checks each model's sensor list: order, keys, names, values,
 * binary values and relay command ids. Some tests first remove elements from the file text with
 * regular expressions, to check what a missing element gives. Unknown XML and TCG120 are expected
 * to have no parser.
 */
package cc.calridex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.calridex.model.TController;
import cc.calridex.model.TSensor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ParserTest {

    private static String status(String model) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/status-" + model + ".xml")), StandardCharsets.UTF_8);
    }

    private static TController parse(String model) throws Exception {
        return parse(model, status(model));
    }

    private static TController parse(String model, String xml) throws Exception {
        // Detection must name the model before parsing. createParser gives null for an unsupported
        // name, so the chained parse would throw.
        String deviceName = Monitor.detectDeviceName(xml);
        assertEquals(model, deviceName);
        TController controller = ParserFactory.createParser(deviceName).parse(xml);
        assertEquals(model, controller.getDeviceName());
        return controller;
    }

    private static void assertSensor(TSensor sensor, String key, String name, String value1, String valueBin1) {
        assertEquals(key, sensor.getSensorKey());
        assertEquals(name, sensor.getSensorName());
        assertEquals(value1, sensor.getValue1());
        assertEquals(valueBin1, sensor.getValueBin1());
    }

    @Test
    public void tcw240bSensorsInputsAndRelays() throws Exception {
        TController c = parse("TCW240B");

        // The indexes imply 8 sensors, then 4 analog inputs, 4 digital inputs and 4 relays, 20 in
        // all.
        assertEquals(20, c.getAll_sensors().size());
        // Here value and binary value are the same text without a unit, and the unit comes
        // separately from getUnit1.
        assertSensor(c.getTSensor(0), "Sensor 1", "Server room", "23.5", "23.5");
        assertEquals("°C", c.getTSensor(0).getUnit1());
        assertEquals("45.0", c.getTSensor(0).getValue2());
        assertTrue(c.isHasAlarm());
        assertSensor(c.getTSensor(8), "Sensor A/I 1", "Voltage 1", "12.3", "12.3");
        // A digital input gives text OPEN and binary 1.
        assertSensor(c.getTSensor(12), "Sensor D/I 1", "Door", "OPEN", "1");
        assertSensor(c.getTSensor(16), "Relay 1", "Fan", "OFF", "0");
        // The command id r1 matches the rN query name that the device takes.
        assertEquals("r1", c.getTSensor(16).getCommandId());
    }

    @Test
    public void tcw240bElementsTheDeviceLeavesOutAreSkipped() throws Exception {
        // Removes sensor 2, analog input 2, relay 2 and the 'Server room' description. It also
        // removes the first <item2>, which the assertions show is sensor 1's second value.
        String xml = status("TCW240B").replaceAll("<(S2|AI2|R2)>.*</\\1>", "")
                .replace("<description>Server room</description>", "").replaceFirst("<item2>.*?</item2>", "");
        TController c = parse("TCW240B", xml);

        // 20 minus three removed elements gives 17, and later entries move up: Sensor 3 at 1,
        // Relay 1 at 14 instead of 16, Relay 3 at 15.
        assertEquals(17, c.getAll_sensors().size());
        // A missing description gives the name '---', and a missing item2 gives value2 ''.
        assertSensor(c.getTSensor(0), "Sensor 1", "---", "23.5", "23.5");
        assertEquals("", c.getTSensor(0).getValue2());
        assertEquals("Sensor 3", c.getTSensor(1).getSensorKey());
        assertSensor(c.getTSensor(14), "Relay 1", "Fan", "OFF", "0");
        assertEquals("Relay 3", c.getTSensor(15).getSensorKey());
    }

    @Test
    public void tcw181bInputAndEightRelays() throws Exception {
        TController c = parse("TCW181B-CM");

        // One digital input, then eight relays with Relay N at index N, so r8 is at index 8.
        assertEquals(9, c.getAll_sensors().size());
        assertSensor(c.getTSensor(0), "Sensor D/I 1", "Gate", "CLOSED", "0");
        assertSensor(c.getTSensor(2), "Relay 2", "Light", "ON", "1");
        assertEquals("r8", c.getTSensor(8).getCommandId());
    }

    @Test
    public void tcw122bValuesAreSplitFromTheirUnits() throws Exception {
        TController c = parse("TCW122B-CM");

        // TCW122B-CM order is two digital inputs, two relays, two analog inputs, then sensors, so
        // Sensor 1 is at index 6.
        assertSensor(c.getTSensor(0), "Sensor D/I 1", "Window", "OPEN", "1");
        assertSensor(c.getTSensor(2), "Relay 1", "Heater", "OFF", "0");
        // Unlike TCW240B, values keep their unit text, in both the value and the binary value.
        assertSensor(c.getTSensor(4), "Sensor A/I 1", "Battery", "12.3 V", "12.3 V");
        assertSensor(c.getTSensor(6), "Sensor 1", "Greenhouse", "23.50 °C", "23.50 °C");
        assertEquals("45.00 %RH", c.getTSensor(6).getValue2());
    }

    @Test
    public void tcw122bDescriptionsTheDeviceLeavesOutAreDashes() throws Exception {
        // \1 makes each closing tag match its own opening name. Only the DigitalInput2 and Sensor2
        // descriptions go.
        TController c = parse("TCW122B-CM", status("TCW122B-CM").replaceAll("<(DigitalInput2|Sensor2)Description>\\w+</\\1Description>", ""));

        assertSensor(c.getTSensor(1), "Sensor D/I 2", "---", "CLOSED", "0");
        // By the order above, index 7 is Sensor 2.
        assertEquals("---", c.getTSensor(7).getSensorName());
    }

    @Test
    public void unknownModelsHaveNoParser() {
        assertEquals(TController.MODEL_UNKNOWN, Monitor.detectDeviceName("<Monitor><Hostname>x</Hostname></Monitor>"));
        // TCG120 is a known model name, but it has no parser.
        assertNull(ParserFactory.createParser(TController.MODEL_TCG120));
    }
}
