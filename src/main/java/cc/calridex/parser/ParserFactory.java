package cc.calridex.parser;

import cc.calridex.model.TController;

public class ParserFactory {

    /**
     * Returns the parser for the given model name, or null when the model is not supported.
     */
    public static Parser createParser(String deviceName) {
        if (TController.MODEL_TCW240B.equalsIgnoreCase(deviceName)) {
            return new Parser_TCW240B();
        }
        if (TController.MODEL_TCW181B_CM.equalsIgnoreCase(deviceName)) {
            return new Parser_TCW181B_CM();
        }
        if (TController.MODEL_TCW122B_CM.equalsIgnoreCase(deviceName)) {
            return new Parser_TCW122B_CM();
        }
        return null;
    }
}
