/*
 * Exercises ProxyClient, which builds a client from a plain interface whose methods call the
 * health stub method of the same name over a channel held in ChannelCache. Beans come from a
 * Spring context scanning the library package with an in-memory discovery, and every proxy points
 * straight at one local health server. An interceptor driven by m_unavailableFrom makes calls fail
 * UNAVAILABLE, with or without a service name in the trailers, to check when a failure closes the
 * cached channel.
 */
package com.vallalor.grpc.clientbuilder;

import static com.vallalor.grpc.HealthServer.request;
import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.SERVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.vallalor.grpc.HealthClient;
import com.vallalor.grpc.HealthServer;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.InMemoryServiceDiscovery;
import com.vallalor.grpc.status.StatusAttributeKey;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ProxyClientTest {
  /**
   * Stub factories shared by all tests, each pairing a stub class with the HealthGrpc method that
   * builds it; proxy methods are matched against that stub class.
   */
  private static final StubFactory<HealthGrpc.HealthBlockingStub> BLOCKING =
      new StubFactory<>(HealthGrpc.HealthBlockingStub.class, HealthGrpc::newBlockingStub);
  private static final StubFactory<HealthGrpc.HealthFutureStub> FUTURE =
      new StubFactory<>(HealthGrpc.HealthFutureStub.class, HealthGrpc::newFutureStub);

  public interface FutureHealthClient {
    ListenableFuture<HealthCheckResponse> check(HealthCheckRequest request);
  }

  /**
   * Has no method named like a health stub method, so ProxyClient.create refuses it with
   * IllegalStateException.
   */
  public interface UnknownMethodClient {
    HealthCheckResponse probe(HealthCheckRequest request);
  }

  /** When set, the server fails calls UNAVAILABLE, naming this service in the trailers if any. */
  private final AtomicReference<String> m_unavailableFrom = new AtomicReference<>();
  /**
   * Closes the call before the handler runs and returns an empty listener, so incoming messages
   * are dropped. A non-empty name goes into the SERVICE_NAME trailer; an empty string gives
   * UNAVAILABLE with no service name at all.
   */
  private final ServerInterceptor m_failing = new ServerInterceptor() {
    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
        ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
      String serviceName = m_unavailableFrom.get();
      if (serviceName == null) {
        return next.startCall(call, headers);
      }
      Metadata trailers = new Metadata();
      if (!serviceName.isEmpty()) {
        trailers.put(StatusAttributeKey.SERVICE_NAME, serviceName);
      }
      call.close(Status.UNAVAILABLE, trailers);
      return new ServerCall.Listener<ReqT>() { };
    }
  };
  private HealthServer m_server;
  private AnnotationConfigApplicationContext m_context;
  private ProxyClient m_proxyClient;

  @Before
  public void setUp() throws Exception {
    m_server = new HealthServer(m_failing).set("s", SERVING);
    m_context = new AnnotationConfigApplicationContext();
    // Registered before scan and refresh so the scanned beans that need an IServiceDiscovery
    // receive this in-memory one.
    m_context.registerBean(IServiceDiscovery.class, InMemoryServiceDiscovery::new);
    m_context.scan("com.vallalor.grpc");
    m_context.refresh();
    m_proxyClient = m_context.getBean(ProxyClient.class);
  }

  @After
  public void tearDown() {
    m_context.close();
    m_server.close();
  }

  /**
   * Sends the proxy straight to the local server by host and port; the service name is what
   * cached() looks the channel up by.
   */
  private <T> ProxyClient.Parameters<T> parameters(Class<T> interfaceClass, StubFactory<?> stubs,
                                                   String serviceName) {
    return new ProxyClient.Parameters<>(interfaceClass, stubs).setServiceName(serviceName)
        .setHostName("127.0.0.1").setPortNumber(m_server.getPort());
  }

  /**
   * Looks up the channel cached under a service name; each test calls it only after a proxy call
   * with that name has created a channel.
   */
  private ManagedChannel cached(String serviceName) {
    return (ManagedChannel) m_context.getBean(ChannelCache.class)
        .getOrCreateChannel(serviceName, ManagedChannelBuilder.forTarget("unused"));
  }

  private static void assertFails(Status.Code code, ThrowingRunnable call) {
    assertEquals(code, assertThrows(StatusRuntimeException.class, call).getStatus().getCode());
  }

  @Test
  public void proxyMethodsGoToTheStubMethodsOfTheSameName() throws Exception {
    HealthClient blocking = m_proxyClient.create(parameters(HealthClient.class, BLOCKING, "calls"));
    assertEquals(SERVING, blocking.check(request("s")).getStatus());
    // The health service answers NOT_FOUND for a name it holds no status for.
    assertFails(Status.Code.NOT_FOUND, () -> blocking.check(request("unknown")));
    assertEquals(SERVING, blocking.watch(request("s")).next().getStatus());

    FutureHealthClient future =
        m_proxyClient.create(parameters(FutureHealthClient.class, FUTURE, "calls"));
    assertEquals(SERVING, future.check(request("s")).get(10, TimeUnit.SECONDS).getStatus());

    assertThrows(IllegalStateException.class,
        () -> m_proxyClient.create(parameters(UnknownMethodClient.class, BLOCKING, "calls")));

    // A one-nanosecond deadline expires before any answer, so the call fails DEADLINE_EXCEEDED.
    HealthClient hurried = m_proxyClient.create(
        parameters(HealthClient.class, BLOCKING, "hurried").setDeadline(Duration.ofNanos(1)));
    assertFails(Status.Code.DEADLINE_EXCEEDED, () -> hurried.check(request("s")));
  }

  @Test
  public void unavailableCallsAndFuturesCloseTheCachedChannel() throws Exception {
    HealthClient blocking = m_proxyClient.create(
        parameters(HealthClient.class, BLOCKING, "closing").setCloseOnFailure(true));
    FutureHealthClient future = m_proxyClient.create(
        parameters(FutureHealthClient.class, FUTURE, "closing").setCloseOnFailure(true));
    blocking.check(request("s"));
    ManagedChannel first = cached("closing");

    // An empty name means no SERVICE_NAME trailer, which with close-on-failure is enough to shut
    // down the channel the failing call used.
    m_unavailableFrom.set("");
    assertFails(Status.Code.UNAVAILABLE, () -> blocking.check(request("s")));
    assertTrue(first.isShutdown());
    m_unavailableFrom.set(null);
    // The next call works again, on a new channel created under the same name.
    assertEquals(SERVING, blocking.check(request("s")).getStatus());
    ManagedChannel second = cached("closing");
    assertNotSame(first, second);

    // The trailer names this client's own service, so the failed future closes the channel too.
    m_unavailableFrom.set("closing");
    assertThrows(ExecutionException.class,
        () -> future.check(request("s")).get(10, TimeUnit.SECONDS));
    // The channel may be shut down only after get has returned, so poll up to 100 times 10 ms
    // apart before asserting.
    for (int i = 0; i < 100 && !second.isShutdown(); i++) {
      Thread.sleep(10);
    }
    assertTrue(second.isShutdown());
  }

  @Test
  public void otherServicesFailuresAndClientsWithoutCloseOnFailureKeepTheChannel() {
    HealthClient closing = m_proxyClient.create(
        parameters(HealthClient.class, BLOCKING, "kept").setCloseOnFailure(true));
    HealthClient notClosing = m_proxyClient.create(parameters(HealthClient.class, BLOCKING, "open"));
    closing.check(request("s"));
    notClosing.check(request("s"));

    // A failure naming another service leaves this client's channel open even with
    // close-on-failure set.
    m_unavailableFrom.set("downstream");
    assertFails(Status.Code.UNAVAILABLE, () -> closing.check(request("s")));
    m_unavailableFrom.set("");
    // Without close-on-failure, even an unnamed UNAVAILABLE failure keeps the channel open.
    assertFails(Status.Code.UNAVAILABLE, () -> notClosing.check(request("s")));
    assertFalse(cached("kept").isShutdown());
    assertFalse(cached("open").isShutdown());
  }
}
