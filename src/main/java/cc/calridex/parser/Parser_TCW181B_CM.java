/*
 * Builds a TController from an XML status response that describes one digital input and eight
 * relays. After a single DOM parse, it reads and trims the device name, ID and hostname. It then
 * creates one TSensor per input or relay in fixed order: the digital input, then Relay1 through
 * Relay8. Each relay takes its state from RelayN, its display name from RelayNDescription, its
 * pulse width from pwN and the command id rN. XML and I/O parse errors return null, and a missing
 * element throws NullPointerException out of the method.
 */
package cc.calridex.parser;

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
 * Keeps no state apart from the static logger, so instances can be reused freely.
 */
public class Parser_TCW181B_CM implements Parser {
    private final static Logger Log = LoggerFactory.getLogger(Parser_TCW181B_CM.class);

    /**
     * Every tag is looked up by name anywhere in the document, and only its first match is read.
     * All tags read here must be present, because each item(0) result is dereferenced without a
     * null check.
     */
    @Override
    public TController parse(String httpResponse) throws Exception {
        TController result = null;
        // A fresh factory on each call keeps the feature settings to this parse only.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();


        try {
            // keep the device response from pulling in external entities or DTDs
            try {
                // The three calls share one try, so a rejected feature skips the ones after it.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException featureE) {
                // parser does not support these features; continue with its defaults
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The response must be a single well-formed XML document, or a SAXException leads to a
            // null return.
            Document doc = db.parse(new InputSource(new StringReader(httpResponse)));

            doc.getDocumentElement().normalize();

            NodeList deviceNode = doc.getElementsByTagName("Device");
            // getElementsByTagName returns an empty list rather than null, so this block always
            // runs and creates the result that the later blocks fill.
            if (deviceNode != null) {
                result = new TController();
                Element deviceElement = (Element)deviceNode.item(0);
                String deviceName = deviceElement.getTextContent();
                // Device name, ID and hostname are trimmed, so whitespace and line breaks around
                // the element text are dropped.
                result.setDeviceName( deviceName.trim() );
            }

            NodeList idNode = doc.getElementsByTagName("ID");
            if (idNode != null) {
                Element idElement = (Element)idNode.item(0);
                String idName = idElement.getTextContent();
                result.setDeviceId( idName.trim() );
            }

            NodeList hostNode = doc.getElementsByTagName("Hostname");
            if (hostNode != null) {
                Element hostElement = (Element)hostNode.item(0);
                String hostName = hostElement.getTextContent();
                result.setDeviceHost( hostName.trim() );
            }

            NodeList diNode = doc.getElementsByTagName( "DigitalInput" );
            if (diNode != null) {
                Element element = (Element)diNode.item(0);
                String elValue  = element.getTextContent();
                TSensor di1 = new TSensor();
                di1.setValue1( elValue );
                // The input text is not trimmed, so only an exact match with TSensor.VALUE_DI_OPEN
                // gives "1".
                di1.setValueBin1( elValue.equals(TSensor.VALUE_DI_OPEN) ? "1" : "0" );
                di1.setSensorName("Digital Input");
                di1.setSensorKey( "Sensor D/I 1" );
                di1.setDescription("Description");
                di1.setSensorType( TSensor.TYPE_DIGITAL_INPUT);

                // DigitalInputDescription must exist: the list is never null, and a missing
                // element makes item(0) null and getTextContent throw. Its text, untrimmed,
                // replaces "Digital Input" as the name.
                NodeList disNode = doc.getElementsByTagName( "DigitalInputDescription" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    // the description is shown as the sensor name
                    di1.setSensorName(delValue);
                }
                result.addSensor(di1);
            }

            NodeList r1Node = doc.getElementsByTagName( "Relay1" );
            if (r1Node != null) {
                Element element = (Element)r1Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                // Relay state is "1" only for an exact match with TSensor.VALUE_RELAY_ON and "0"
                // for any other text.
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 1");
                r.setDescription("Description");
                r.setSensorKey( "Relay 1");
                r.setSensorType( TSensor.TYPE_RELAY);
                // The command id follows the relay number, from r1 through r8.
                r.setCommandId("r1");

                // The Relay1Description text overrides the "Relay 1" default name, while the
                // description field keeps the fixed label.
                NodeList disNode = doc.getElementsByTagName( "Relay1Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                // Each relay reads its own pwN element, so pulse widths can differ between relays;
                // Relay1 uses pw1.
                NodeList wNode = doc.getElementsByTagName( "pw1" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                result.addSensor(r);
            }

            // Same steps as Relay1 with index 2: Relay2, Relay2Description, pw2 and command r2.
            NodeList r2Node = doc.getElementsByTagName( "Relay2" );
            if (r2Node != null) {
                Element element = (Element)r2Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 2");
                r.setSensorKey( "Relay 2" );
                r.setCommandId("r2");
                r.setDescription("Description");
                r.setSensorType( TSensor.TYPE_RELAY);
                NodeList disNode = doc.getElementsByTagName( "Relay2Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                NodeList wNode = doc.getElementsByTagName( "pw2" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                result.addSensor(r);
            }

            // Same steps with index 3; a missing Relay3, Relay3Description or pw3 throws as
            // described above.
            NodeList r3Node = doc.getElementsByTagName( "Relay3" );
            if (r3Node != null) {
                Element element = (Element)r3Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 3");
                r.setSensorKey( "Relay 3" );
                r.setCommandId("r3");
                r.setDescription("Description");
                r.setSensorType( TSensor.TYPE_RELAY);
                NodeList disNode = doc.getElementsByTagName( "Relay3Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                NodeList wNode = doc.getElementsByTagName( "pw3" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                result.addSensor(r);
            }

            // Same steps with index 4, reading Relay4, Relay4Description and pw4.
            NodeList r4Node = doc.getElementsByTagName( "Relay4" );
            if (r4Node != null) {
                Element element = (Element)r4Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 4");
                r.setSensorKey( "Relay 4" );
                r.setCommandId("r4");
                r.setDescription("Description");
                r.setSensorType( TSensor.TYPE_RELAY);
                NodeList disNode = doc.getElementsByTagName( "Relay4Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                NodeList wNode = doc.getElementsByTagName( "pw4" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                result.addSensor(r);
            }

            // Same steps with index 5, reading Relay5, Relay5Description and pw5.
            NodeList r5Node = doc.getElementsByTagName( "Relay5" );
            if (r5Node != null) {
                Element element = (Element)r5Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1(  elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 5");
                r.setSensorKey( "Relay 5" );
                r.setCommandId("r5");
                r.setDescription("Description");
                r.setSensorType( TSensor.TYPE_RELAY);
                NodeList disNode = doc.getElementsByTagName( "Relay5Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                NodeList wNode = doc.getElementsByTagName( "pw5" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                result.addSensor(r);
            }

            NodeList r6Node = doc.getElementsByTagName( "Relay6" );
            if (r6Node != null) {
                Element element = (Element)r6Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 6");
                r.setSensorKey( "Relay 6" );
                r.setCommandId("r6");
                r.setDescription("Description");
                r.setSensorType( TSensor.TYPE_RELAY);

                // Here pw6 is read before Relay6Description; the two set separate fields, so the
                // order has no effect on the result.
                NodeList wNode = doc.getElementsByTagName( "pw6" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                NodeList disNode = doc.getElementsByTagName( "Relay6Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                result.addSensor(r);
            }

            // Same steps with index 7, reading Relay7, Relay7Description and pw7.
            NodeList r7Node = doc.getElementsByTagName( "Relay7" );
            if (r7Node != null) {
                Element element = (Element)r7Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 7");
                r.setSensorKey( "Relay 7" );
                r.setCommandId("r7");
                r.setDescription("Description");
                r.setSensorType( TSensor.TYPE_RELAY);
                NodeList disNode = doc.getElementsByTagName( "Relay7Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                NodeList wNode = doc.getElementsByTagName( "pw7" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                result.addSensor(r);
            }

            NodeList r8Node = doc.getElementsByTagName( "Relay8" );
            if (r8Node != null) {
                Element element = (Element)r8Node.item(0);
                String elValue  = element.getTextContent();
                TSensor r = new TSensor();
                r.setValue1( elValue );
                r.setValueBin1( elValue.equals(TSensor.VALUE_RELAY_ON) ? "1" : "0" );
                r.setSensorName("Relay 8");
                r.setSensorKey( "Relay 8" );
                r.setCommandId("r8");
                r.setDescription("Description");
                NodeList disNode = doc.getElementsByTagName( "Relay8Description" );
                if (disNode != null) {
                    Element delement = (Element) disNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setSensorName(delValue);
                }

                NodeList wNode = doc.getElementsByTagName( "pw8" );
                if (wNode != null) {
                    Element delement = (Element) wNode.item(0);
                    String delValue = delement.getTextContent();
                    r.setPulseW(delValue);
                }

                // The type is set here, after the lookups, rather than with the defaults; the
                // finished sensor matches the other relays.
                r.setSensorType( TSensor.TYPE_RELAY);
                result.addSensor(r);
            }



        } catch (ParserConfigurationException e) {
            // Only these checked parse exceptions give null, with the trace printed to standard
            // error; other exceptions leave through the throws clause.
            e.printStackTrace();
            return null;
        } catch (IOException ioE) {
            ioE.printStackTrace();
            return null;
        } catch (SAXException saxE) {
            saxE.printStackTrace();
            return null;
        }
        // result is non-null here, because the Device block always creates it and every failure
        // before that point either returns null or throws.
        return result;
    }
}
