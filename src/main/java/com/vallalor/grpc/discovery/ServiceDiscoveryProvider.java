package com.vallalor.grpc.discovery;

/**
 * Holds the process-wide default IServiceDiscovery, which the application sets once.
 */
public final class ServiceDiscoveryProvider {
  private static volatile IServiceDiscovery m_serviceDiscovery;

  private ServiceDiscoveryProvider() {
  }

  /**
   * Sets the default service discovery.
   *
   * @param serviceDiscovery The discovery that resolvers use when none is given to them
   */
  public static void setServiceDiscovery(IServiceDiscovery serviceDiscovery) {
    m_serviceDiscovery = serviceDiscovery;
  }

  /**
   * Returns the default service discovery, or null when none was set.
   */
  public static IServiceDiscovery getServiceDiscovery() {
    return m_serviceDiscovery;
  }
}
