/*
 * Tests the channel builders that ManagedChannelFactory makes from ProxyClient parameters, against
 * real Health servers: a host and port reach the server, a service name alone is resolved through
 * the default discovery, the client's own interceptors come after the preloaded ones, and with TLS
 * the identifying-header and header-checking interceptors are left out while others stay. Each
 * built channel is kept and shut down after the test.
 */
package com.vallalor.grpc.channels;

import static com.vallalor.grpc.HealthServer.check;
import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.SERVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallalor.grpc.HealthClient;
import com.vallalor.grpc.HealthServer;
import com.vallalor.grpc.clientbuilder.ProxyClient;
import com.vallalor.grpc.clientbuilder.StubFactory;
import com.vallalor.grpc.discovery.InMemoryServiceDiscovery;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;
import com.vallalor.grpc.interceptors.authentication.AppendIdentifyingHeadersClientInterceptor;
import com.vallalor.grpc.interceptors.authentication.ValidateServerResponseHeadersClientInterceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ManagedChannelFactoryTest {
  private static final Metadata.Key<String> CLIENT_ID =
      Metadata.Key.of("client-id", Metadata.ASCII_STRING_MARSHALLER);
  /**
   * Names in the order the recording interceptors see a call; shared by all recorders of one test.
   */
  private final List<String> m_intercepted = new ArrayList<>();
  private final List<ManagedChannel> m_channels = new ArrayList<>();

  @After
  public void tearDown() {
    // Runs even when an assertion failed, so no channel of a test outlives it.
    m_channels.forEach(ManagedChannel::shutdownNow);
  }

  private static ProxyClient.Parameters<HealthClient> parameters() {
    return new ProxyClient.Parameters<>(HealthClient.class,
        new StubFactory<>(HealthGrpc.HealthBlockingStub.class, HealthGrpc::newBlockingStub));
  }

  /**
   * The preloaded interceptors take the place of the list that ProxyClient gets injected.
   */
  private Channel channel(ProxyClient.Parameters<?> parameters, ClientInterceptor... preloaded) {
    ManagedChannel channel =
        new ManagedChannelFactory(parameters, List.of(preloaded)).createManagedChannelBuilder().build();
    m_channels.add(channel);
    return channel;
  }

  private ClientInterceptor recorder(String name) {
    return new ClientInterceptor() {
      @Override
      public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
          MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        m_intercepted.add(name);
        return next.newCall(method, callOptions);
      }
    };
  }

  @Test
  public void targetIsHostAndPortByDnsElseTheServiceNameThroughDiscovery() throws Exception {
    try (HealthServer server = new HealthServer()) {
      // The empty service name asks for the server's overall status, which is SERVING from the
      // start.
      assertEquals(SERVING,
          check(channel(parameters().setHostName("127.0.0.1").setPortNumber(server.getPort())), ""));

      InMemoryServiceDiscovery discovery = new InMemoryServiceDiscovery();
      discovery.register("factory-discovered", "127.0.0.1", server.getPort());
      // The default discovery is process-wide; with no host set, the channel looks the name up
      // through it.
      ServiceDiscoveryProvider.setServiceDiscovery(discovery);
      assertEquals(SERVING, check(channel(parameters().setServiceName("factory-discovered")), ""));
    }
  }

  @Test
  public void customInterceptorsComeBeforeThePreloadedOnes() throws Exception {
    try (HealthServer server = new HealthServer()) {
      ProxyClient.Parameters<HealthClient> parameters = parameters().setHostName("127.0.0.1")
          .setPortNumber(server.getPort()).setClientInterceptors(List.of(recorder("custom")));
      // Only the recorder given through setClientInterceptors is the client's own; the other is
      // preloaded.
      check(channel(parameters, recorder("preloaded")), "");
      // The last interceptor of the channel's list sees the call first.
      assertEquals(List.of("preloaded", "custom"), m_intercepted);
    }
  }

  @Test
  public void tlsDropsTheAuthenticationInterceptors() throws Exception {
    ClassLoader resources = getClass().getClassLoader();
    Metadata identifying = new Metadata();
    identifying.put(CLIENT_ID, "me");
    // The server presents the test certificate, which the client below trusts, so the client must
    // dial "localhost" for the name check to pass.
    try (HealthServer server = new HealthServer(HealthServer.loopback().sslContext(
        GrpcSslContexts.forServer(resources.getResourceAsStream("localhost.crt"),
            resources.getResourceAsStream("localhost.key")).build()))) {
      ProxyClient.Parameters<HealthClient> parameters = parameters().setHostName("localhost")
          .setPortNumber(server.getPort()).setSSLContext(GrpcSslContexts.forClient()
              .trustManager(resources.getResourceAsStream("localhost.crt")).build());

      assertEquals(SERVING, check(channel(parameters,
          new AppendIdentifyingHeadersClientInterceptor(identifying),
          new ValidateServerResponseHeadersClientInterceptor(CLIENT_ID, "server"),
          recorder("kept")), ""));
      // No client-id reached the server, so the identifying-header interceptor was dropped as
      // well.
      assertNull(server.getLastHeaders().get(CLIENT_ID));
      // The plain recorder still saw the call, so only the two authentication interceptors were
      // removed.
      assertEquals(List.of("kept"), m_intercepted);
    }
  }
}
