package com.vallalor.grpc.clientbuilder;

import io.grpc.ClientInterceptor;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;

import java.time.Duration;
import java.util.List;

/**
 * Calls a gRPC service through a plain Java interface.
 */
public class ProxyClient {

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
