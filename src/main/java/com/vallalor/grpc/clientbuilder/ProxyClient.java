package com.vallalor.grpc.clientbuilder;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.channels.ManagedChannelFactory;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Calls a gRPC service through a plain Java interface: each method of the interface goes to the
 * stub method of the same name, over the channel that ChannelCache keeps for the service.
 */
@Component
public class ProxyClient {
  private final ChannelCache m_channelCache;
  private final List<ClientInterceptor> m_clientInterceptors;

  /**
   * @param channelCache       Keeps the channel of each service
   * @param clientInterceptors The preloaded interceptors, placed after each client's own ones
   */
  @Inject
  public ProxyClient(ChannelCache channelCache, List<ClientInterceptor> clientInterceptors) {
    m_channelCache = channelCache;
    m_clientInterceptors = clientInterceptors;
  }

  /**
   * Returns a proxy of the parameters' interface class whose methods send their one argument to
   * the stub method of the same name and return what it returns.
   *
   * @param parameters The settings of the client
   * @throws IllegalStateException when the stub has no single one-argument method of a name
   */
  public <ClientInterface> ClientInterface create(Parameters<ClientInterface> parameters) {
    Class<ClientInterface> interfaceClass = parameters.getInterfaceClass();
    String serviceName = ProxyClientHelpers.getServiceName(parameters);
    ManagedChannelBuilder<?> channelBuilder =
        new ManagedChannelFactory(parameters, m_clientInterceptors).createManagedChannelBuilder();
    Map<Method, RequestExecutor<ClientInterface>> executors = new HashMap<>();
    for (Method method : interfaceClass.getMethods()) {
      RequestExecutor<ClientInterface> executor =
          new RequestExecutor.Builder<>(interfaceClass)
              .setChannelBuilder(channelBuilder)
              .setStubFactory(parameters.getStubFactory())
              .setChannelCache(m_channelCache)
              .setMethodName(method.getName())
              .setDeadlineDuration(parameters.getDeadline())
              .setCloseOnFailure(parameters.isCloseOnFailure())
              .setServiceName(serviceName)
              .build();
      executors.put(method, executor);
    }

    return interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
        new Class<?>[] {interfaceClass}, (proxy, method, args) -> {
          RequestExecutor<ClientInterface> executor = executors.get(method);
          Object response = executor.sendRequest(args[0]);
          if (response instanceof ListenableFuture) {
            // A failed future closes an unavailable channel under the same rules as a blocking call.
            Futures.addCallback((ListenableFuture<?>) response, new FutureCallback<Object>() {
              @Override
              public void onSuccess(Object result) {
              }

              @Override
              public void onFailure(Throwable t) {
                executor.closeChannelFromCache(m_channelCache, t);
              }
            }, MoreExecutors.directExecutor());
          }
          return response;
        }));
  }

  /**
   * The settings of one proxied client.
   *
   * @param <ClientInterface> The Java interface whose methods go to the stub methods of the same
   *                          name
   */
  public static class Parameters<ClientInterface> {
    private final Class<ClientInterface> m_interfaceClass;
    private final StubFactory<?> m_stubFactory;
    private String m_serviceName;
    private String m_hostName;
    private int m_portNumber;
    private String m_loadBalancingPolicy;
    private SslContext m_sslContext;
    private List<ClientInterceptor> m_clientInterceptors;
    private Duration m_deadline;
    private boolean m_closeOnFailure;

    /**
     * @param interfaceClass The Java interface to proxy
     * @param stubFactory    Makes the gRPC stubs that the calls go to
     */
    public Parameters(Class<ClientInterface> interfaceClass, StubFactory<?> stubFactory) {
      m_interfaceClass = interfaceClass;
      m_stubFactory = stubFactory;
    }

    /** Returns the Java interface to proxy. */
    public Class<ClientInterface> getInterfaceClass() {
      return m_interfaceClass;
    }

    /** Returns the factory of the gRPC stubs. */
    public StubFactory<?> getStubFactory() {
      return m_stubFactory;
    }

    /** Returns the service name, which names the cached channel and is resolved without a host. */
    public String getServiceName() {
      return m_serviceName;
    }

    /** Sets the service name. */
    public Parameters<ClientInterface> setServiceName(String serviceName) {
      m_serviceName = serviceName;
      return this;
    }

    /** Returns the host to dial, or null to resolve the service name through discovery. */
    public String getHostName() {
      return m_hostName;
    }

    /** Sets the host to dial. */
    public Parameters<ClientInterface> setHostName(String hostName) {
      m_hostName = hostName;
      return this;
    }

    /** Returns the port to dial with the host. */
    public int getPortNumber() {
      return m_portNumber;
    }

    /** Sets the port to dial with the host. */
    public Parameters<ClientInterface> setPortNumber(int portNumber) {
      m_portNumber = portNumber;
      return this;
    }

    /** Returns the load-balancing policy; none means round_robin. */
    public String getLoadBalancingPolicy() {
      return m_loadBalancingPolicy;
    }

    /** Sets the load-balancing policy. */
    public Parameters<ClientInterface> setLoadBalancingPolicy(String loadBalancingPolicy) {
      m_loadBalancingPolicy = loadBalancingPolicy;
      return this;
    }

    /** Returns the SSL context that selects TLS, or null for plaintext. */
    public SslContext getSSLContext() {
      return m_sslContext;
    }

    /** Sets the SSL context that selects TLS. */
    public Parameters<ClientInterface> setSSLContext(SslContext sslContext) {
      m_sslContext = sslContext;
      return this;
    }

    /** Returns the client's own interceptors, which come before the preloaded ones. */
    public List<ClientInterceptor> getClientInterceptors() {
      return m_clientInterceptors;
    }

    /** Sets the client's own interceptors. */
    public Parameters<ClientInterface> setClientInterceptors(
        List<ClientInterceptor> clientInterceptors) {
      m_clientInterceptors = clientInterceptors;
      return this;
    }

    /** Returns the deadline of each call, or null for none. */
    public Duration getDeadline() {
      return m_deadline;
    }

    /** Sets the deadline of each call. */
    public Parameters<ClientInterface> setDeadline(Duration deadline) {
      m_deadline = deadline;
      return this;
    }

    /** Returns whether a call failing as unavailable closes its cached channel. */
    public boolean isCloseOnFailure() {
      return m_closeOnFailure;
    }

    /** Sets whether a call failing as unavailable closes its cached channel. */
    public Parameters<ClientInterface> setCloseOnFailure(boolean closeOnFailure) {
      m_closeOnFailure = closeOnFailure;
      return this;
    }
  }
}
