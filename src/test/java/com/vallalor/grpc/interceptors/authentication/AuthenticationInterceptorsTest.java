/*
 * Checks two client interceptors placed on channels from ChannelCache: one adds fixed metadata to
 * each outgoing call, the other rejects responses whose headers lack the expected server-id value.
 * One server adds that header through IDENTIFIED_SERVER and the other does not, so the same cache
 * yields a success for the first and UNAUTHENTICATED for the second.
 */
package com.vallalor.grpc.interceptors.authentication;

import static com.vallalor.grpc.HealthServer.check;
import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.SERVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vallalor.grpc.HealthServer;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.discovery.InMemoryServiceDiscovery;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.List;

import org.junit.Test;

public class AuthenticationInterceptorsTest {
  private static final Metadata.Key<String> CLIENT_ID =
      Metadata.Key.of("client-id", Metadata.ASCII_STRING_MARSHALLER);
  private static final Metadata.Key<String> SERVER_ID =
      Metadata.Key.of("server-id", Metadata.ASCII_STRING_MARSHALLER);

  /** Answers with the expected server-id response header. */
  private static final ServerInterceptor IDENTIFIED_SERVER = new ServerInterceptor() {
    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
        ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
      // Wrapping the ServerCall rather than the listener is what lets the interceptor change the
      // headers the handler sends.
      return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
        @Override
        public void sendHeaders(Metadata responseHeaders) {
          responseHeaders.put(SERVER_ID, "expected");
          super.sendHeaders(responseHeaders);
        }
      }, headers);
    }
  };

  @Test
  public void headersAreAppendedAndResponseHeadersValidated() throws Exception {
    Metadata identifying = new Metadata();
    identifying.put(CLIENT_ID, "me");
    InMemoryServiceDiscovery discovery = new InMemoryServiceDiscovery();
    ChannelCache cache = new ChannelCache(List.of(
        new AppendIdentifyingHeadersClientInterceptor(identifying),
        new ValidateServerResponseHeadersClientInterceptor(SERVER_ID, "expected")), discovery);
    try (HealthServer identified = new HealthServer(IDENTIFIED_SERVER);
         HealthServer anonymous = new HealthServer()) {
      discovery.register("identified", "127.0.0.1", identified.getPort());
      discovery.register("anonymous", "127.0.0.1", anonymous.getPort());

      assertEquals(SERVING, check(cache.getOrCreateChannel("identified", false), ""));
      // The server keeps the headers of the last call it received, which shows the client-id value
      // reached it.
      assertEquals("me", identified.getLastHeaders().get(CLIENT_ID));

      StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
          () -> check(cache.getOrCreateChannel("anonymous", false), ""));
      // The anonymous server sends no server-id header, so validation fails the call
      // UNAUTHENTICATED.
      assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
    } finally {
      // Fetches each channel again by name to close it, in finally so both are released even when
      // an assertion above failed.
      cache.closeChannel("identified", cache.getOrCreateChannel("identified", false));
      cache.closeChannel("anonymous", cache.getOrCreateChannel("anonymous", false));
    }
  }
}
