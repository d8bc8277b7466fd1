/*
 * Wraps each new call so that, when it starts, the fixed identifying headers are copied into its
 * request headers before the call goes on to the next channel. The one Metadata object is shared
 * by every call made through this interceptor.
 */
package com.vallalor.grpc.interceptors.authentication;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Adds the client's identifying headers to every outgoing call.
 */
public class AppendIdentifyingHeadersClientInterceptor implements ClientInterceptor {
  private final Metadata m_identifyingHeaders;

  /**
   * @param identifyingHeaders Headers that identify this client to the server
   */
  public AppendIdentifyingHeadersClientInterceptor(Metadata identifyingHeaders) {
    m_identifyingHeaders = identifyingHeaders;
  }

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
      MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(
        next.newCall(method, callOptions)) {
      @Override
      public void start(Listener<RespT> responseListener, Metadata headers) {
        // This must come before super.start, which begins the call with these headers; merge adds
        // values, so a key the caller already set ends up carrying both.
        headers.merge(m_identifyingHeaders);
        super.start(responseListener, headers);
      }
    };
  }
}
