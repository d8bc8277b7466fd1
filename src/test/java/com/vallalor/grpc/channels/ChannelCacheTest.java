/*
 * Tests ChannelCache against a real Health server registered in an in-memory discovery as
 * "health": the first channel of a name is kept and later builders are ignored, a refresh replaces
 * and shuts down the discovered channel, put shuts down the channel it replaces, a close naming a
 * stale channel leaves the current one alone, and lookups racing closes do not fail. It also
 * checks that Spring builds the cache from a discovery bean and shuts down its channels when the
 * context closes.
 */
package com.vallalor.grpc.channels;

import static com.vallalor.grpc.HealthServer.check;
import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.SERVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vallalor.grpc.HealthServer;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.InMemoryServiceDiscovery;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ChannelCacheTest {
  private final InMemoryServiceDiscovery m_discovery = new InMemoryServiceDiscovery();
  private HealthServer m_server;
  private ChannelCache m_cache;

  @Before
  public void setUp() throws Exception {
    m_server = new HealthServer();
    m_discovery.register("health", "127.0.0.1", m_server.getPort());
    m_cache = new ChannelCache(List.of(), m_discovery);
  }

  @After
  public void tearDown() {
    // The cache goes first so its channels are shut down before the server they point at.
    m_cache.shutdown();
    m_server.close();
  }

  private ManagedChannelBuilder<?> builder(int port) {
    return ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext();
  }

  @Test
  public void builderIsUsedOnlyForTheFirstChannelOfAName() {
    Channel first = m_cache.getOrCreateChannel("built", builder(m_server.getPort()));
    // Port 1 has no server, so getting the same instance back shows the second builder was never
    // used.
    assertSame(first, m_cache.getOrCreateChannel("built", builder(1)));
    assertEquals(SERVING, check(first, ""));
  }

  @Test
  public void discoveredChannelIsCachedAndRefreshReplacesIt() {
    // A name that is neither cached nor registered in discovery gives null rather than an
    // exception.
    assertNull(m_cache.getOrCreateChannel("unknown", false));

    Channel first = m_cache.getOrCreateChannel("health", false);
    assertEquals(SERVING, check(first, ""));
    assertSame(first, m_cache.getOrCreateChannel("health", false));

    Channel refreshed = m_cache.getOrCreateChannel("health", true);
    assertNotSame(first, refreshed);
    // The refresh shut the replaced channel down rather than leaving it open.
    assertTrue(((ManagedChannel) first).isShutdown());
    assertEquals(SERVING, check(refreshed, ""));
  }

  @Test
  public void putShutsDownTheReplacedChannelAndStaleCloseIsIgnored() {
    ManagedChannel first = builder(m_server.getPort()).build();
    ManagedChannel second = builder(m_server.getPort()).build();
    m_cache.put("put", first);
    m_cache.put("put", second);
    assertTrue(first.isShutdown());

    // first is no longer the cached channel, so closing it under the name must leave second
    // running and cached.
    m_cache.closeChannel("put", first);
    assertFalse(second.isShutdown());
    assertSame(second, m_cache.getOrCreateChannel("put", false));

    m_cache.closeChannel("put", second);
    assertTrue(second.isShutdown());
  }

  @Test
  public void lookupRacingACloseFindsTheChannelOrNone() throws Exception {
    CompletableFuture<Void> closer = CompletableFuture.runAsync(() -> {
      // Many short put-then-close rounds give the reading loop below many chances to interleave
      // with them.
      for (int i = 0; i < 3000; i++) {
        ManagedChannel channel = builder(m_server.getPort()).build();
        m_cache.put("raced", channel);
        m_cache.closeChannel("raced", channel);
      }
    });
    while (!closer.isDone()) {
      // The result may be a channel or null; the test only requires that no exception escapes, and
      // closer.get rethrows any failure of the closing thread.
      m_cache.getOrCreateChannel("raced", false);
    }
    closer.get();
  }

  @Test
  public void springBuildsTheCacheAndClosesItsChannels() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(IServiceDiscovery.class, () -> m_discovery);
    // Only the channels package is scanned, so the cache is built from the registered discovery
    // bean alone.
    context.scan("com.vallalor.grpc.channels");
    context.refresh();
    Channel channel = context.getBean(ChannelCache.class).getOrCreateChannel("health", false);
    assertEquals(SERVING, check(channel, ""));

    context.close();
    assertTrue(((ManagedChannel) channel).isShutdown());
  }
}
