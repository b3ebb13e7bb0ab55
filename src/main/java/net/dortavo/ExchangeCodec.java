/*
 * Declares nine methods for an implementation to provide, named for writing a request, reading
 * response headers and body, flushing, finishing, cancelling and timeout access.
 */
package net.dortavo;

import M7.B_2;
import M7.D_2;

import a8.Z_2;
import a8.b0_2;

public interface ExchangeCodec {

    void cancel();

    b0_2 openResponseSource(D_2 response);

    void writeRequest(B_2 request);

    D_2.a_2 readResponseHeaders(boolean expectContinue);

    Z_2 createSink(B_2 request, long contentLength);

    void finishRequest();

    void flushRequest();

    R7.f getTimeout();

    long readContentLength(D_2 response);
}
