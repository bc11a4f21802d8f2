/*
 * Callback contract with one handler method per exception type, so an implementer can treat I/O,
 * malformed URL, protocol and encoding failures separately.
 */
package com.ixvono.omnipos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

public interface EachExceptionsHandler {
    void handleIOException(IOException e);
    void handleMalformedURLException(MalformedURLException e);
    void handleProtocolException(ProtocolException e);
    void handleUnsupportedEncodingException(UnsupportedEncodingException e);
}
