/*
 * Turns an XML status response into a TController that holds the device name, host and ID plus a
 * list of TSensor entries. The text is parsed once into a DOM document. Each block then looks up
 * one tag by name, reads the first match's text and builds one sensor: two digital inputs, two
 * relays, two analog inputs and two temperature/humidity pairs, added in that order. Most sensor
 * blocks set the raw and binary values and a default name, then replace the name with the
 * description text and set the description field to a fixed label. XML and I/O parse errors give
 * null, and other exceptions leave the method.
 */
package cc.calridex.parser;

import cc.calridex.main.Utils;
import cc.calridex.model.TController;
import cc.calridex.model.TSensor;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no per-instance state, only the static logger and label, so one instance can parse any
 * number of responses.
 */
public class Parser_TCW122B_CM implements Parser {
    public static String TAG = "TCW122B Parser";
    private final static Logger Log = LoggerFactory.getLogger(Parser_TCW122B_CM.class);

    /**
     * Every tag below is found by name anywhere in the document, and only its first occurrence is
     * read. The method returns null when the XML cannot be parsed, and otherwise a controller
     * whose sensors are appended in a fixed order that does not depend on the document's element
     * order.
     */
    @Override
    public TController parse(String httpResponse) throws Exception {
        Log.debug("Parse start");

        TController result = null;
        // A new factory on each call keeps the feature settings below local to this parse.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // keep the device response from pulling in external entities or DTDs
            try {
                // All three setFeature calls share one try, so if one throws, the calls after it
                // are skipped and the parser keeps its defaults for those features.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException featureE) {
                // parser does not support these features; continue with its defaults
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The whole response string must be one well-formed XML document; otherwise the
            // SAXException is caught below and null is returned.
            Document doc = db.parse(new InputSource(new StringReader(httpResponse)));

            // normalize merges adjacent text nodes under the root element; getTextContent below
            // joins all descendant text in either case.
            doc.getDocumentElement().normalize();
            Log.debug("Parse Device");

            // getElementsByTagName returns an empty list rather than null when nothing matches, so
            // this block runs for every document and creates the result that all later blocks
            // write into. The Device element must be present: a missing one makes item(0) null,
            // and getTextContent then throws NullPointerException.
            NodeList deviceNode = doc.getElementsByTagName("Device");
            if (deviceNode != null) {
                result = new TController();
                Element deviceElement = (Element)deviceNode.item(0);
                String deviceName = deviceElement.getTextContent();
                result.setDeviceName( deviceName );
            }

            Log.debug("Parse Hostname");
            // Hostname and ID are stored untrimmed, so whitespace around the element text stays in
            // the controller fields.
            NodeList hostNode = doc.getElementsByTagName("Hostname");
            if (hostNode != null) {
                Element hostElement = (Element)hostNode.item(0);
                String hostName = hostElement.getTextContent();
                result.setDeviceHost( hostName );
            }

            Log.debug("Parse ID");
            NodeList idNode = doc.getElementsByTagName("ID");
            if (idNode != null) {
                Element idElement = (Element)idNode.item(0);
                String idName = idElement.getTextContent();
                result.setDeviceId( idName );
            }

            Log.debug("Parse DigitalInput1");
            NodeList di1Node = doc.getElementsByTagName( "DigitalInput1" );
            if (di1Node != null) {
                Element element = (Element)di1Node.item(0);
                String elValue  = element.getTextContent();
                TSensor s = new TSensor();
                s.setValue1( elValue );
                // valueBin1 is "1" only when the text equals TSensor.VALUE_DI_OPEN exactly, case
                // and whitespace included; any other text gives "0".
                s.setValueBin1( elValue.equals(TSensor.VALUE_DI_OPEN) ? "1" : "0" );
                s.setSensorName("Digital Input 1");
                s.setSensorKey( "Sensor D/I 1" );
                NodeList descNode = doc.getElementsByTagName( "DigitalInput1Description" );
                // Only this description lookup checks the list length. With no
                // DigitalInput1Description element, setDescription is skipped, and the name set
                // below comes from whatever description the TSensor already holds.
                if (descNode.getLength() > 0) {
                    Element elementDescription = (Element)descNode.item(0);
                    String descValue = elementDescription.getTextContent();
                    if (descValue == null) descValue = "---";
                    s.setDescription( descValue );
                }
                s.setSensorType( TSensor.TYPE_DIGITAL_INPUT);
                // The description text becomes the display name, replacing "Digital Input 1", and
                // only then is the description field overwritten with the fixed label; swapping
                // these two lines would name the sensor "Description".
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                result.addSensor(s);
            }

            Log.debug("Parse DigitalInput2");
            NodeList di2Node = doc.getElementsByTagName("DigitalInput2");
            if (di2Node != null) {
                Element element = (Element)di2Node.item(0);
                String elValue  = element.getTextContent();
                TSensor s = new TSensor();
                s.setValue1( elValue );
                s.setValueBin1( elValue.equals(TSensor.VALUE_DI_OPEN) ? "1" : "0" );
                s.setSensorName("Digital Input 2");
                s.setSensorKey("Sensor D/I 2");
                NodeList descNode = doc.getElementsByTagName( "DigitalInput2Description" );
                Element elementDescription = (Element)descNode.item(0);
                // A missing DigitalInput2Description gives a null item, which becomes "---", so
                // the sensor is named "---" instead of the parse failing.
                String descValue = elementDescription == null ? null : elementDescription.getTextContent();
                if (descValue == null) descValue = "---";
                s.setDescription( descValue );
                s.setSensorType( TSensor.TYPE_DIGITAL_INPUT);
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                result.addSensor(s);
            }

            Log.debug("Parse Relay1");
            NodeList r1Node = doc.getElementsByTagName( "Relay1" );
            if (r1Node != null) {
                Element element = (Element)r1Node.item(0);
                String elValue  = element.getTextContent();
                TSensor s = new TSensor();
                s.setValue1( elValue );
                // Relay state uses the same exact-match rule against TSensor.VALUE_RELAY_ON to
                // produce "1" or "0".
                s.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                s.setSensorName("Relay 1");
                s.setSensorKey("Relay 1");
                // Only the relays get a command id; the inputs and sensors in this method leave it
                // unset.
                s.setCommandId("r1");
                NodeList descNode = doc.getElementsByTagName( "Relay1Description" );
                Element elementDescription = (Element)descNode.item(0);
                String  descValue = elementDescription == null ? null : elementDescription.getTextContent();

                // Both relays read the same single pulseWidth element, so they always get the same
                // pulse width. The element must be present, because its text is read without a
                // null check.
                NodeList pwNode = doc.getElementsByTagName("pulseWidth");
                Element elementPw = (Element)pwNode.item(0);
                String  pwValue = elementPw.getTextContent();
                s.setPulseW( pwValue );

                if (descValue == null) descValue = "---";
                s.setDescription( descValue );
                s.setSensorType( TSensor.TYPE_RELAY);
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                // The control source falls back to "0" when Relay1Control is absent or blank. For
                // example, a text of "  " trims to length 0 and becomes "0", while " 2 " passes
                // the check and is stored untrimmed as " 2 ".
                NodeList cNode = doc.getElementsByTagName("Relay1Control");
                if (cNode != null) {
                    if (cNode.getLength() > 0) {
                        Element cDescription = (Element)cNode.item(0);
                        String  cValue = cDescription.getTextContent();
                        if ( cValue == null ) cValue = "0";
                        if ( cValue.trim().length() == 0 ) cValue = "0";
                        s.setControlFrom(cValue);
                    } else {
                        s.setControlFrom("0");
                    }
                } else {
                    s.setControlFrom("0");
                }
                result.addSensor(s);
            }

            Log.debug("Parse Relay2");
            NodeList r2Node = doc.getElementsByTagName( "Relay2" );
            if (r2Node != null) {
                Element element = (Element)r2Node.item(0);
                String elValue  = element.getTextContent();
                TSensor s = new TSensor();
                s.setValue1( elValue );
                s.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                s.setSensorName("Relay 2");
                s.setSensorKey("Relay 2");
                s.setCommandId("r2");
                NodeList descNode = doc.getElementsByTagName( "Relay2Description" );
                Element elementDescription = (Element)descNode.item(0);
                String  descValue = elementDescription == null ? null : elementDescription.getTextContent();
                if (descValue == null) descValue = "---";
                s.setDescription( descValue );
                s.setSensorType( TSensor.TYPE_RELAY);
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                // Here the pulse width is read after the name swap, unlike in Relay1. The fields
                // are independent, so this order does not change the result.
                NodeList pwNode = doc.getElementsByTagName("pulseWidth");
                Element elementPw = (Element)pwNode.item(0);
                String  pwValue = elementPw.getTextContent();
                s.setPulseW( pwValue );
                // Same fallback to "0" as Relay1, applied to Relay2Control.
                NodeList cNode = doc.getElementsByTagName("Relay2Control");
                if (cNode != null) {
                    if (cNode.getLength() > 0) {
                        Element cDescription = (Element)cNode.item(0);
                        String  cValue = cDescription.getTextContent();
                        if ( cValue == null ) cValue = "0";
                        if ( cValue.trim().length() == 0 ) cValue = "0";
                        s.setControlFrom(cValue);
                    } else {
                        s.setControlFrom("0");
                    }
                } else {
                    s.setControlFrom("0");
                }
                result.addSensor(s);
            }

            Log.debug("Parse AnalogInput1");
            NodeList ai1Node = doc.getElementsByTagName( "AnalogInput1" );
            if (ai1Node != null) {
                Element element = (Element)ai1Node.item(0);
                String elValue  = element.getTextContent();
                // Splits off the last character with a space: "12.5V" (length 5) becomes "12.5" +
                // " " + "V" = "12.5 V". Texts of length 0 or 1 are kept as they are.
                if ( elValue.length() > 1 ) {
                    elValue = elValue.substring(0, elValue.length() - 1)
                            + " "
                            + elValue.substring(elValue.length() - 1);
                }
                TSensor s = new TSensor();
                s.setValue1( elValue );
                // Analog values have no binary form here, so valueBin1 gets the same formatted
                // text as value1.
                s.setValueBin1( elValue );
                s.setSensorName("Analog Input 1");
                s.setSensorKey("Sensor A/I 1");
                NodeList descNode = doc.getElementsByTagName( "AnalogInput1Description" );
                Element elementDescription = (Element)descNode.item(0);
                String  descValue = elementDescription == null ? null : elementDescription.getTextContent();
                if (descValue == null) descValue = "---";
                s.setDescription( descValue );
                s.setSensorType( TSensor.TYPE_ANALOG_INPUT);
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                result.addSensor(s);
            }

            Log.debug("Parse AnalogInput2");
            NodeList ai2Node = doc.getElementsByTagName("AnalogInput2");
            if (ai2Node != null) {
                Element element = (Element)ai2Node.item(0);
                String elValue  = element.getTextContent();
                // Same one-character split as AnalogInput1, so "3V" becomes "3 V".
                if ( elValue.length() > 1 ) {
                    elValue = elValue.substring(0, elValue.length() - 1)
                            + " "
                            + elValue.substring(elValue.length() - 1);
                }
                TSensor s = new TSensor();
                s.setValue1( elValue );
                s.setValueBin1( elValue );
                s.setSensorName("Analog Input 2");
                s.setSensorKey("Sensor A/I 2");
                NodeList descNode = doc.getElementsByTagName( "AnalogInput2Description" );
                Element elementDescription = (Element)descNode.item(0);
                String  descValue = elementDescription == null ? null : elementDescription.getTextContent();
                if (descValue == null) descValue = "---";
                s.setDescription( descValue );
                s.setSensorType( TSensor.TYPE_ANALOG_INPUT);
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                result.addSensor(s);
            }

            Log.debug("Parse Temperature1");
            NodeList t1Node = doc.getElementsByTagName( "Temperature1" );
            if (t1Node != null) {
                Element element = (Element)t1Node.item(0);
                String elValue  = element.getTextContent();
                // The last two characters are treated as the suffix: "23.4°C" (length 6) becomes
                // Utils.f("23.4") + " " + "°C". Texts of two characters or fewer skip Utils.f and
                // stay unchanged.
                if ( elValue.length() > 2 ) {
                    elValue = Utils.f( elValue.substring(0, elValue.length() - 2) )
                            + " "
                            + elValue.substring(elValue.length() - 2);
                }
                TSensor s = new TSensor();
                s.setValue1( elValue );
                s.setValueBin1( elValue );
                // This default name is replaced by the Sensor1Description text before the sensor
                // is added.
                s.setSensorName( "Temperature" );
                s.setSensorKey( "Sensor 1" );
                NodeList descNode = doc.getElementsByTagName( "Sensor1Description" );
                Element elementDescription = (Element)descNode.item(0);
                String  descValue = elementDescription == null ? null : elementDescription.getTextContent();
                if (descValue == null) descValue = "---";
                s.setDescription( descValue );

                s.setSensorType(TSensor.TYPE_SENSOR_TEMPERATURE);
                // Humidity1 is not a sensor of its own; it becomes value2 of the Temperature1
                // sensor. The element must be present, since its text is read without a null
                // check.
                NodeList h1Node = doc.getElementsByTagName("Humidity1");
                if (h1Node != null) {
                    Element element2 = (Element)h1Node.item(0);
                    String elValue2  = element2.getTextContent();
                    // The last three characters form the suffix: "45.0%RH" (length 7) becomes
                    // Utils.f("45.0") + " %RH". Texts of three characters or fewer are kept
                    // unchanged.
                    if ( elValue2.length() > 3 ) {
                        elValue2 = Utils.f( elValue2.substring(0, elValue2.length() - 3) )
                                + " "
                                + elValue2.substring(elValue2.length() - 3);
                    }
                    s.setValue2( elValue2 );
                }
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                result.addSensor(s);
            }

            Log.debug("Parse Humidity1");
            // This block reads Temperature2 and Humidity2 into one sensor keyed "Sensor 2" and
            // typed TYPE_SENSOR_HUMIDITY. value1 comes from Temperature2 and value2 from
            // Humidity2.
            NodeList t2Node = doc.getElementsByTagName( "Temperature2" );
            if (t2Node != null) {
                Element element = (Element)t2Node.item(0);
                String elValue  = element.getTextContent();
                // As for Temperature1, the last two characters become the suffix after a space, so
                // "21.0°C" becomes Utils.f("21.0") + " °C".
                if ( elValue.length() > 1 ) {
                    elValue = Utils.f( elValue.substring(0, elValue.length() - 2) )
                            + " "
                            + elValue.substring(elValue.length() - 2);
                }
                TSensor s = new TSensor();
                s.setValue1( elValue );
                s.setValueBin1( elValue );
                s.setSensorKey("Sensor 2");
                s.setSensorName("Humidity");
                NodeList descNode = doc.getElementsByTagName( "Sensor2Description" );
                Element elementDescription = (Element)descNode.item(0);
                String  descValue = elementDescription == null ? null : elementDescription.getTextContent();

                if (descValue == null) descValue = "---";
                s.setDescription( descValue );
                s.setSensorType(TSensor.TYPE_SENSOR_HUMIDITY);
                // Humidity2 must be present, for the same reason as Humidity1.
                NodeList h2Node = doc.getElementsByTagName("Humidity2");
                if (h2Node != null) {
                    Element element2 = (Element)h2Node.item(0);
                    String elValue2  = element2.getTextContent();
                    if ( elValue2.length() > 3 ) {
                        elValue2 = Utils.f( elValue2.substring(0, elValue2.length() - 3) )
                                + " "
                                + elValue2.substring(elValue2.length() - 3);
                    }
                    s.setValue2( elValue2 );
                }
                s.setSensorName(s.getDescription());
                s.setDescription("Description");
                result.addSensor(s);
            }

        } catch (ParserConfigurationException e) {
            // Only these three checked exceptions turn into a null result, and their traces go to
            // standard error rather than the logger. A NullPointerException from a missing
            // element, or any other exception, passes out through the throws clause.
            e.printStackTrace();
            return null;
        } catch (IOException ioE) {
            ioE.printStackTrace();
            return null;
        } catch (SAXException saxE) {
            saxE.printStackTrace();
            return null;
        }
        // Reached only when no exception occurred, so a null return from the catch blocks is never
        // logged as the end of parsing.
        Log.debug("Parse end");
        return result;
    }
}
