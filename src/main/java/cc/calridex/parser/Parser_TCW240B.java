/*
 * Turns an XML status document, passed in as a string, into a TController model with its attached
 * TSensor entries. parse builds a DOM from the string and copies the device name, host and ID. It
 * then probes the fixed tag names S1–S8, AI1–AI4, DI1–DI4 and R1–R4, handing each one to one of
 * four proto helpers. Each helper reads the first matching element and returns a filled TSensor,
 * or null when the tag is absent. Entries are added in that order, so the controller's list runs
 * sensors, analog inputs, digital inputs, then relays. No per-call state is kept in fields, and
 * each call builds its own parser factory.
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
 * TCW240B Parser implementation
 * @see Parser
 */

public class Parser_TCW240B implements Parser {

    public static String TAG = "Parser_TCW240B";

    private static final Logger Log = LoggerFactory.getLogger(Parser_TCW240B.class);

    /**
     * Returns the populated controller, or null when the builder cannot be configured, the string
     * cannot be read, or the text is not well-formed XML. Those three exceptions are printed and
     * swallowed, while any other exception escapes to the caller. An empty string fails XML
     * parsing and so yields null.
     */
    @Override
    public TController parse(String httpResponse) throws Exception {
        TController result = null;
        // A new factory is made on each call, so the feature settings below apply only to this
        // parse.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Turning off external general and parameter entities stops the parser from resolving
            // entity references that point outside the given string. setFeature throws
            // ParserConfigurationException for a feature the implementation does not recognise,
            // and the catch below lets parsing continue without it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; it keeps its defaults
        }

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc =db.parse(new InputSource(new StringReader(httpResponse)));
            // Merges adjacent text nodes under the root before the lookups below run.
            doc.getDocumentElement().normalize();
            // getElementsByTagName searches the whole tree, so the first DeviceName anywhere in
            // the document is used. item(0) is null when there is none; the controller is still
            // created but gets no name.
            NodeList deviceNode = doc.getElementsByTagName("DeviceName");
            // result is created here, and the HostName and ID blocks below call setters on it, so
            // they depend on this block running first.
            if (deviceNode != null) {
                result = new TController();
                Element deviceElement = (Element) deviceNode.item(0);
                if (deviceElement != null) {
                    String deviceName = deviceElement.getTextContent();
                    result.setDeviceName(deviceName.trim());
                }
            }
            // Host name and ID follow the same pattern: take the first matching element and trim
            // surrounding whitespace from its text.
            NodeList hostNode = doc.getElementsByTagName("HostName");
            if (hostNode != null) {
                Element hostElement = (Element) hostNode.item(0);
                if (hostElement != null) {
                    String hostName = hostElement.getTextContent();
                    result.setDeviceHost(hostName.trim());
                }
            }
            NodeList idNode = doc.getElementsByTagName("ID");
            if (idNode != null) {
                Element idElement = (Element) idNode.item(0);
                if (idElement != null) {
                    String id = idElement.getTextContent();
                    result.setDeviceId(id.trim());
                }
            }
            // Probes S1 through S8. A missing tag makes protoSensor return null and that slot is
            // skipped, so keys keep the device's own numbering. For example, if only S2 and S5
            // exist, the keys are "Sensor 2" and "Sensor 5".
            for (int i = 1; i <= 8; i++ ) {
                TSensor sensorX = this.protoSensor(doc, "S"+Integer.toString(i));
                if (sensorX == null) continue;
                sensorX.setSensorKey("Sensor "+i);
                result.addTSensor(sensorX);
                // The alarm flag is set when either item's alarm text is exactly "1". It is only
                // ever set to true here and never cleared, so one alarming sensor is enough to
                // flag the whole controller.
                if(sensorX.getAlarm1().equals("1") || sensorX.getAlarm2().equals("1")) {
                    result.setHasAlarm(true);
                }

            }

            // Analog inputs AI1–AI4 are added after all sensors and keyed "Sensor A/I n".
            for (int i = 1; i <= 4; i++ ) {
                TSensor aiX = this.protoAi(doc, "AI"+Integer.toString(i));
                if (aiX == null) continue;
                aiX.setSensorKey("Sensor A/I "+i);
                result.addTSensor(aiX);
            }

            // Digital inputs DI1–DI4, and then relays R1–R4 below, follow the same skip-if-absent
            // rule.
            for(int i = 1; i <= 4; i++) {
                TSensor diX = this.protoDi(doc, "DI"+Integer.toString(i));
                if (diX == null) continue;
                diX.setSensorKey("Sensor D/I "+i);
                result.addTSensor(diX);
            }
            for(int i = 1; i <= 4; i++) {
                TSensor rX = this.protoR(doc, "R"+Integer.toString(i));
                if (rX == null) continue;
                rX.setSensorKey("Relay "+i);
                result.addTSensor(rX);
            }
            // This line is reached only when building and parsing the document succeeded.
            return result;

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }catch (SAXException saxE) {
            saxE.printStackTrace();
        }
        return null;

    }

    /**
     * Builds a TSensor from the first element named tag, for example "S3". It reads a description,
     * an id and two measurement blocks, item1 and item2, and returns null when no such element
     * exists.
     */
    private TSensor protoSensor(Document doc, String tag) {
        TSensor result = null;
        NodeList sNode = doc.getElementsByTagName(tag);
        if (sNode != null && sNode.getLength() > 0) {
            TSensor s = new TSensor();
            s.setSensorType(TSensor.TYPE_SENSOR);
            s.setSensorName("Sensor "+tag);
            Element sElement = (Element) sNode.item(0);

            NodeList _sNode = sElement.getElementsByTagName("description");
            if (_sNode != null && _sNode.getLength() > 0) {
                Element _sElement = (Element) _sNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setDescription(_sValue);
            }
            // The description text becomes the display name, replacing the "Sensor S3"-style
            // default set above, and the description field is then reset to the fixed word
            // "Description". With no description element, the name takes whatever getDescription
            // returns on a fresh TSensor.
            s.setSensorName(s.getDescription());
            s.setDescription("Description");

            // Element.getElementsByTagName matches descendants at any depth in document order. An
            // id nested inside an item block would therefore be picked if it came before the
            // sensor's own id.
            NodeList _idNode = sElement.getElementsByTagName("id");
            if (_idNode != null && _idNode.getLength() > 0) {
                Element _sElement = (Element) _idNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setSensorId(_sValue);
            }

            // item1 feeds the first value, unit and alarm. The same text is stored as both value
            // and binary value; for example, a value of "23.5" sets value1 and valueBin1 to
            // "23.5". Unlike the device fields, these texts are not trimmed.
            NodeList _item1Node = sElement.getElementsByTagName("item1");
            if (_item1Node != null && _item1Node.getLength() > 0) {
                Element _sElement = (Element) _item1Node.item(0);
                NodeList _valueNode = _sElement.getElementsByTagName("value");
                if (_valueNode != null && _valueNode.getLength() > 0) {
                    Element vElement = (Element) _valueNode.item(0);
                    String _sValue = vElement.getTextContent();
                    s.setValue1(_sValue);
                    s.setValueBin1(_sValue);
                }
                NodeList _unitNode = _sElement.getElementsByTagName("unit");
                if (_unitNode != null && _unitNode.getLength() > 0) {
                    Element vElement = (Element) _unitNode.item(0);
                    String _sValue = vElement.getTextContent();
                    s.setUnit1(_sValue);
                }
                NodeList _alarmNode = _sElement.getElementsByTagName("alarm");
                if (_alarmNode != null && _alarmNode.getLength() > 0) {
                    Element vElement = (Element) _alarmNode.item(0);
                    String _sValue = vElement.getTextContent();
                    s.setAlarm1(_sValue);
                }
            }

            // item2 fills the second set of fields in the same way, and its alarm is the second
            // one that parse checks.
            NodeList _item2Node = sElement.getElementsByTagName("item2");
            if (_item2Node != null && _item2Node.getLength() > 0) {
                Element _sElement = (Element) _item2Node.item(0);
                NodeList _valueNode = _sElement.getElementsByTagName("value");
                if (_valueNode != null && _valueNode.getLength() > 0) {
                    Element vElement = (Element) _valueNode.item(0);
                    String _sValue = vElement.getTextContent();
                    s.setValue2(_sValue);
                    s.setValueBin2(_sValue);
                }
                NodeList _unitNode = _sElement.getElementsByTagName("unit");
                if (_unitNode != null && _unitNode.getLength() > 0) {
                    Element vElement = (Element) _unitNode.item(0);
                    String _sValue = vElement.getTextContent();
                    s.setUnit2(_sValue);
                }
                NodeList _alarmNode = _sElement.getElementsByTagName("alarm");
                if (_alarmNode != null && _alarmNode.getLength() > 0) {
                    Element vElement = (Element) _alarmNode.item(0);
                    String _sValue = vElement.getTextContent();
                    s.setAlarm2(_sValue);
                }
            }

            result = s;
        }
        return result;
    }

    /**
     * Analog input variant: reads one flat set of value, unit, multiplier, offset and alarm, all
     * into the first field set. Description handling matches protoSensor, and it returns null when
     * tag is absent.
     */
    private TSensor protoAi(Document doc, String tag) {
        TSensor result = null;
        NodeList sNode = doc.getElementsByTagName(tag);
        if (sNode != null && sNode.getLength() > 0) {
            TSensor s = new TSensor();
            s.setSensorType(TSensor.TYPE_ANALOG_INPUT);
            s.setSensorName("Analog Input "+tag);
            Element sElement = (Element) sNode.item(0);

            NodeList _sNode = sElement.getElementsByTagName("description");
            if (_sNode != null && _sNode.getLength() > 0) {
                Element _sElement = (Element) _sNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setDescription(_sValue);
            }
            s.setSensorName(s.getDescription());
            s.setDescription("Description");

            // The value text is copied to both value1 and valueBin1, as for sensor items.
            NodeList _vNode = sElement.getElementsByTagName("value");
            if (_vNode != null && _vNode.getLength() > 0) {
                Element _sElement = (Element) _vNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setValue1(_sValue);
                s.setValueBin1(_sValue);
            }

            NodeList _uNode = sElement.getElementsByTagName("unit");
            if (_uNode != null && _uNode.getLength() > 0) {
                Element _sElement = (Element) _uNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setUnit1(_sValue);
            }

            // Multiplier and offset are stored as raw strings; no scaling is applied here.
            NodeList _mNode = sElement.getElementsByTagName("multiplier");
            if (_mNode != null && _mNode.getLength() > 0) {
                Element _sElement = (Element) _mNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setMultiplier1(_sValue);
            }

            NodeList _oNode = sElement.getElementsByTagName("offset");
            if (_oNode != null && _oNode.getLength() > 0) {
                Element _sElement = (Element) _oNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setOffset1(_sValue);
            }

            NodeList _aNode = sElement.getElementsByTagName("alarm");
            if (_aNode != null && _aNode.getLength() > 0) {
                Element _sElement = (Element) _aNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setAlarm1(_sValue);
            }

            result = s;
        }
        return result;
    }

    /**
     * Digital input variant: unlike analog inputs, value and valuebin come from separate child
     * elements, so valueBin1 stays unset when there is no valuebin child.
     */
    private TSensor protoDi(Document doc, String tag) {
        TSensor result = null;
        NodeList sNode = doc.getElementsByTagName(tag);
        if (sNode != null && sNode.getLength() > 0) {
            TSensor s = new TSensor();
            s.setSensorType(TSensor.TYPE_DIGITAL_INPUT);
            s.setSensorName("Digital Input "+tag);
            Element sElement = (Element) sNode.item(0);

            NodeList _sNode = sElement.getElementsByTagName("description");
            if (_sNode != null && _sNode.getLength() > 0) {
                Element _sElement = (Element) _sNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setDescription(_sValue);
            }
            s.setSensorName(s.getDescription());
            s.setDescription("Description");

            NodeList _vNode = sElement.getElementsByTagName("value");
            if (_vNode != null && _vNode.getLength() > 0) {
                Element _sElement = (Element) _vNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setValue1(_sValue);
            }

            NodeList _vbNode = sElement.getElementsByTagName("valuebin");
            if (_vbNode != null && _vbNode.getLength() > 0) {
                Element _sElement = (Element) _vbNode.item(0);
                if (_sElement != null) {
                    String _sValue = _sElement.getTextContent();
                    s.setValueBin1(_sValue);
                }
            }
            result = s;
        }
        return result;
    }

    /**
     * Relay variant: adds a command id made from the lowercased tag, so "R2" gives "r2". It reads
     * value and valuebin separately, as for digital inputs.
     */
    private TSensor protoR(Document doc, String tag) {
        TSensor result = null;
        NodeList sNode = doc.getElementsByTagName(tag);
        if (sNode != null && sNode.getLength() > 0) {
            TSensor s = new TSensor();
            s.setSensorType(TSensor.TYPE_RELAY);
            s.setSensorName("Relay "+tag);
            s.setCommandId(tag.toLowerCase());
            Element sElement = (Element) sNode.item(0);

            NodeList _sNode = sElement.getElementsByTagName("description");
            if (_sNode != null && _sNode.getLength() > 0) {
                Element _sElement = (Element) _sNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setDescription(_sValue);
            }
            s.setSensorName(s.getDescription());
            s.setDescription("Description");

            NodeList _vNode = sElement.getElementsByTagName("value");
            if (_vNode != null && _vNode.getLength() > 0) {
                Element _sElement = (Element) _vNode.item(0);
                String _sValue = _sElement.getTextContent();
                s.setValue1(_sValue);
            }

            NodeList _vbNode = sElement.getElementsByTagName("valuebin");
            if (_vbNode != null && _vbNode.getLength() > 0) {
                Element _sElement = (Element) _vbNode.item(0);
                if (_sElement != null) {
                    String _sValue = _sElement.getTextContent();
                    s.setValueBin1(_sValue);
                }
            }

            // The control and pulseWidth texts are kept as raw strings in controlFrom and pulseW,
            // untrimmed.
            NodeList _cNode = sElement.getElementsByTagName("control");
            if (_cNode != null && _cNode.getLength() > 0) {
                Element _sElement = (Element) _cNode.item(0);
                String _cValue = _sElement.getTextContent();
                s.setControlFrom(_cValue);
            }

            NodeList _pwNode = sElement.getElementsByTagName("pulseWidth");
            if (_pwNode != null && _pwNode.getLength() > 0) {
                Element _sElement = (Element) _pwNode.item(0);
                String _cValue = _sElement.getTextContent();
                s.setPulseW(_cValue);
            }
            result = s;
        }
        return result;
    }
}
