package cc.calridex.parser;

import cc.calridex.model.TController;

/**
 * Reads the status XML of one TCW controller model.
 */
public interface Parser {

    TController parse(String httpResponse) throws Exception;
}
