package com.elmebex.stub;

/**
 * Stands in for one file the ElmeBex server hands out ("getfile-1-0-99A.html?type=<type>", or a
 * path registered with a leading '/'): returns the file's bytes, or null when there is no such
 * file (the stub then answers 404 with a message). The content type is read off the bytes.
 */
public interface StubDownload {
    byte[] serve(StubRequest request) throws Exception;
}
