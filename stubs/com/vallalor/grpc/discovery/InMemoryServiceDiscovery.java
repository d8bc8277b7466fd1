// Stand-in for the service-discovery server, which can't be had here: an in-memory registry of
// service locations, filled by register(). Compiled with the test sources only.
package com.vallalor.grpc.discovery;

import com.vallalor.microservices.status.service.StatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IServiceDiscovery that knows the locations registered with it.
 */
public class InMemoryServiceDiscovery implements IServiceDiscovery {
  private final Map<String, List<IServiceLocation>> m_locations = new ConcurrentHashMap<>();

  /**
   * Adds a location of the service.
   */
  public void register(String serviceName, String host, int port) {
    m_locations.computeIfAbsent(serviceName, name -> new CopyOnWriteArrayList<>())
        .add(new Location(host, port));
  }

  @Override
  public IServiceLocation getSingleInstance(String serviceName) {
    List<IServiceLocation> locations = m_locations.get(serviceName);
    return (locations == null || locations.isEmpty()) ? null : locations.get(0);
  }

  @Override
  public List<IServiceLocation> getAllInstances(String serviceName) throws StatusException {
    return new ArrayList<>(m_locations.getOrDefault(serviceName, List.of()));
  }

  /** A plain host and port. */
  private static final class Location implements IServiceLocation {
    private final String m_host;
    private final int m_port;

    Location(String host, int port) {
      m_host = host;
      m_port = port;
    }

    @Override
    public String getHost() {
      return m_host;
    }

    @Override
    public int getPort() {
      return m_port;
    }
  }
}
