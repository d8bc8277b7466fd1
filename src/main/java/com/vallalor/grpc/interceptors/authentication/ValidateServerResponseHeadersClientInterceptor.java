/*
 * Wraps each call's response listener so that the response headers are compared with one expected
 * value before anything reaches the caller. On a mismatch the call is cancelled, its messages are
 * dropped and its close status is rewritten, so the caller sees UNAUTHENTICATED with empty
 * trailers instead of the server's answer. A flag kept per call links those three callbacks.
 */
package com.vallalor.grpc.interceptors.authentication;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

/**
 * Fails a call with UNAUTHENTICATED when the server's response headers do not carry the expected
 * value under the expected key.
 */
public class ValidateServerResponseHeadersClientInterceptor implements ClientInterceptor {
  private final Metadata.Key<String> m_key;
  private final String m_expectedValue;

  /**
   * @param key           Response header to check
   * @param expectedValue Value that the header must carry
   */
  public ValidateServerResponseHeadersClientInterceptor(Metadata.Key<String> key,
                                                        String expectedValue) {
    m_key = key;
    m_expectedValue = expectedValue;
  }

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
      MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(
        next.newCall(method, callOptions)) {
      // Kept per call, not per interceptor; volatile so that a rejection set in onHeaders is seen
      // by the later onMessage and onClose callbacks.
      private volatile boolean m_rejected;

      @Override
      public void start(Listener<RespT> responseListener, Metadata headers) {
        super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(
            responseListener) {
          @Override
          public void onHeaders(Metadata responseHeaders) {
            // A missing header gives null, which never equals the expected value, so a server that
            // sends no such header is rejected too.
            if (m_expectedValue.equals(responseHeaders.get(m_key))) {
              super.onHeaders(responseHeaders);
            } else {
              // Nothing of the response is handed on; the call closes as UNAUTHENTICATED.
              m_rejected = true;
              // Cancelling makes gRPC close the call with CANCELLED; onClose below replaces that
              // status, so the cancel reason never reaches the caller.
              cancel("unexpected server response headers", null);
            }
          }

          @Override
          public void onMessage(RespT message) {
            if (!m_rejected) {
              super.onMessage(message);
            }
          }

          @Override
          public void onClose(Status status, Metadata trailers) {
            if (m_rejected) {
              // The server's status and trailers are discarded here; fresh empty trailers go up,
              // and the description names the checked key, e.g. "client-id".
              super.onClose(Status.UNAUTHENTICATED.withDescription(
                  "Server response headers lack the expected " + m_key.name()), new Metadata());
            } else {
              super.onClose(status, trailers);
            }
          }
        }, headers);
      }
    };
  }
}
