/*
 * Checks that native channels from ChannelCache resolve service names through discovery: calls
 * spread over every registered instance, and lookup failures become the failing call's status. The
 * registry is overridden so two names fail on lookup, one with a checked StatusException subtype
 * and one with an unchecked exception, so the two can be compared.
 */
package com.vallalor.grpc.channels;

import static com.vallalor.grpc.HealthServer.check;
import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.NOT_SERVING;
import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.SERVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallalor.grpc.HealthServer;
import com.vallalor.grpc.discovery.IServiceLocation;
import com.vallalor.grpc.discovery.InMemoryServiceDiscovery;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;
import com.vallalor.microservices.status.service.ServiceUnavailableException;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.Channel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;

import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceDiscoveryBasedNameResolverTest {
  /**
   * Reserved names "down" and "broken" throw on lookup; any other name falls through to the
   * locations added with register.
   */
  private final InMemoryServiceDiscovery m_discovery = new InMemoryServiceDiscovery() {
    @Override
    public List<IServiceLocation> getAllInstances(String serviceName) throws StatusException {
      if (serviceName.equals("down")) {
        throw new ServiceUnavailableException("getAllInstances", "discovery is down");
      }
      if (serviceName.equals("broken")) {
        throw new IllegalStateException("discovery is broken");
      }
      return super.getAllInstances(serviceName);
    }
  };
  private final ChannelCache m_cache = new ChannelCache(List.of(), m_discovery);

  @Before
  public void setUp() {
    // Points the provider at this test's registry, the same one m_cache resolves against.
    ServiceDiscoveryProvider.setServiceDiscovery(m_discovery);
  }

  @After
  public void tearDown() {
    m_cache.shutdown();
  }

  @Test
  public void nativeChannelBalancesOverAllInstances() throws Exception {
    try (HealthServer serving = new HealthServer().set("who", SERVING);
         HealthServer notServing = new HealthServer().set("who", NOT_SERVING)) {
      // Same host, different ports and opposite answers for "who", so each returned status tells
      // which instance served the call.
      m_discovery.register("balanced", "127.0.0.1", serving.getPort());
      m_discovery.register("balanced", "127.0.0.1", notServing.getPort());
      Channel channel = m_cache.getNativeChannel("balanced");

      Set<ServingStatus> answers = EnumSet.noneOf(ServingStatus.class);
      // Up to 100 tries 20 ms apart, about two seconds, stopping once both answers are seen, since
      // the instance is chosen per call.
      for (int i = 0; i < 100 && answers.size() < 2; i++) {
        answers.add(check(channel, "who"));
        Thread.sleep(20);
      }
      assertEquals(EnumSet.of(SERVING, NOT_SERVING), answers);
    }
  }

  @Test
  public void resolutionFailuresReachTheCall() {
    StatusRuntimeException none =
        assertThrows(StatusRuntimeException.class, () -> check(m_cache.getNativeChannel("none"), ""));
    assertEquals(Status.Code.UNAVAILABLE, none.getStatus().getCode());
    assertEquals("No addresses available.", none.getStatus().getDescription());

    StatusRuntimeException down =
        assertThrows(StatusRuntimeException.class, () -> check(m_cache.getNativeChannel("down"), ""));
    // A StatusException from discovery arrives as INTERNAL and the unchecked one below as
    // UNAVAILABLE; both keep the discovery exception as cause.
    assertEquals(Status.Code.INTERNAL, down.getStatus().getCode());
    assertTrue(down.getCause() instanceof ServiceUnavailableException);

    StatusRuntimeException broken =
        assertThrows(StatusRuntimeException.class, () -> check(m_cache.getNativeChannel("broken"), ""));
    assertEquals(Status.Code.UNAVAILABLE, broken.getStatus().getCode());
    assertTrue(broken.getCause() instanceof IllegalStateException);
  }

  @Test
  public void refreshBeforeStartFails() {
    ServiceDiscoveryBasedNameResolver resolver =
        new ServiceDiscoveryBasedNameResolver(URI.create("health"), m_discovery);
    assertThrows(IllegalStateException.class, resolver::refresh);
  }
}
