package com.elmebex.stub;

/**
 * Stands in for one ElmeBex server endpoint ("<filename>-1-0-99A.xml"): builds the XML reply (a
 * sequence of tags made with {@link Xml#tag}) from the stub's state and the request's fields.
 */
public interface StubHandler {
    String answer(StubRequest request) throws Exception;
}
