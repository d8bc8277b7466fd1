package com.vallalor.grpc.channels;

import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PreDestroy;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class ChannelCache maintains a map of ManagedChannel(s) currently active for the gRPC client.
 */
@Component
@ThreadSafe
public class ChannelCache {
  private final Logger m_logger = LoggerFactory.getLogger(getClass());
  private final IManagedChannelPairFactory m_managedChannelFactory;
  /**
   * Keyed by service name. Each value owns its ManagedChannel, which is shut down when the entry
   * is replaced, when closeChannel removes it, or when the container shuts down.
   */
  private final ConcurrentMap<String, ManagedChannelPair> m_channelPool;
  private final IServiceDiscovery m_serviceDiscovery;

  /**
   * Builds its own ManagedChannelPairFactory from the given interceptors. Only the other
   * constructor is marked for injection.
   */
  public ChannelCache(List<ClientInterceptor> clientInterceptors,
                      IServiceDiscovery serviceDiscovery) {
    this(new ManagedChannelPairFactory(clientInterceptors), serviceDiscovery);
  }

  /**
   * Constructor for ChannelCache class
   *
   * @param managedChannelFactory An object capable of producing ManagedChannelPairs (created in a
   *                              Factory) to be injected by Spring
   */
  @Inject
  public ChannelCache(IManagedChannelPairFactory managedChannelFactory,
                      IServiceDiscovery serviceDiscovery) {
    m_managedChannelFactory = managedChannelFactory;
    m_channelPool = new ConcurrentHashMap<>();
    m_serviceDiscovery = serviceDiscovery;
  }

  /**
   * If an entry exists for the name, the builder is ignored. A different builder for the same name
   * has no effect until the entry is closed or replaced.
   */
  public Channel getOrCreateChannel(String serviceName, ManagedChannelBuilder<?> channelBuilder) {
    // Uses the standard ManagedChannelBuilder<> to create a channel
    ManagedChannelPair existingPair = m_channelPool.get(serviceName);
    if (existingPair != null) {
      Channel existingChannel = existingPair.getInterceptedChannel();
      m_logger.debug("ChannelCache with Builder found service {} with authority {}", serviceName, existingChannel.authority());
      return existingChannel;
    }

    // computeIfAbsent builds from the builder only when no entry exists, so concurrent callers end
    // up sharing one channel.
    return getOrCreateChannelWithBuilder(serviceName, channelBuilder);
  }

  /**
   * Retrieves either a cached service channel or a new channel after the gRPC server has been found
   * through service discovery.
   *
   * @param serviceName Name of the service name to be discovered
   * @param refresh     Boolean that tells whether or not the channel should be recreated
   * @return Channel for the service, or null if service discovery did not find it
   */
  public Channel getOrCreateChannel(String serviceName, boolean refresh) {
    // Without refresh, a cached entry wins and service discovery is not consulted.
    ManagedChannelPair existingPair = refresh ? null : m_channelPool.get(serviceName);
    if (existingPair != null) {
      Channel existingChannel = existingPair.getInterceptedChannel();
      m_logger.debug("ChannelCache found service {} with authority {}", serviceName, existingChannel.authority());
      return existingChannel;
    }
    // Discovery is called on a cache miss and on every refresh. A null location returns null and
    // leaves any cached entry in place.
    IServiceLocation serviceLocation = m_serviceDiscovery.getSingleInstance(serviceName);
    if (serviceLocation == null) {
      m_logger.debug("service discovery client didn't find service '{}'", serviceName);
      return null;
    } else {
      m_logger.debug("service discovery client found service '{}' at {}:{}", serviceName, serviceLocation.getHost(), serviceLocation.getPort());
      return getOrCreateChannelForServiceLocation(refresh, serviceName, serviceLocation);
    }
  }

  /**
   * Retrieves a channel for the service, resolved through the service discovery name resolver
   * NOTE: We are reusing ManagedChannelPair objects, but only the intercepted wrapper will be used.
   *
   * @param serviceName Name of the service needed to be pulled
   * @return intercepted channel
   */
  public Channel getNativeChannel(String serviceName) {
    // These channels use the service-discovery name resolver rather than a fixed address. The
    // lambda runs at most once for an absent key.
    ManagedChannelPair managedChannelPair = m_channelPool.computeIfAbsent(
            serviceName,
            id -> m_managedChannelFactory.create(serviceName));
    return managedChannelPair.getInterceptedChannel();
  }

  /**
   * Removes and closes specified channel from ChannelCache.
   *
   * @param serviceName Name of the service the channel is associated with
   * @param inputChannel  specific ManagedChannel inputted
   */
  public void closeChannel(String serviceName, Channel inputChannel) {
    ManagedChannelPair previousChannel = m_channelPool.get(serviceName);
    // The intercepted channel is matched by equals, so a stale channel from a replaced entry
    // cannot close the current one.
    if (previousChannel != null && inputChannel.equals(previousChannel.getInterceptedChannel())) {
      // The two-argument remove drops the mapping only if it still holds this pair, so an entry
      // put concurrently survives.
      m_channelPool.remove(serviceName, previousChannel);
      previousChannel.shutdown();
    }
  }

  /**
   * @param serviceName    Name of the gRPC service to associate the ManagedChannel with
   * @param managedChannel gRPC ManagedChannel to be inserted into ChannelCache's map
   */
  public void put(String serviceName, ManagedChannel managedChannel) {
    ManagedChannelPair managedChannelPair = m_managedChannelFactory.create(managedChannel);
    // The old pair is shut down only after the swap, so the map never holds a channel this call
    // has shut down.
    ManagedChannelPair previousChannel = m_channelPool.put(serviceName, managedChannelPair);
    if (previousChannel != null) {
      previousChannel.shutdown();
    }
  }

  /**
   * Creation of a ManagedChannel to be stored in the m_channelPool ConcurrentHashMap
   *
   * @param serviceName    Name of the gRPC service to associate the ManagedChannel with
   * @param builder        ManagedChannelBuilder
   * @return ManagedChannel built from the passed builder
   */
  private Channel getOrCreateChannelWithBuilder(String serviceName, ManagedChannelBuilder<?> builder) {
    // use the passed in builder to create and intercept a channel
    ManagedChannelPair managedChannelPair = m_channelPool.computeIfAbsent(
              serviceName,
              id -> createChannel(builder));
    Channel channel = managedChannelPair.getInterceptedChannel();
    m_logger.debug("ChannelCache with builder is returning channel for {} with authority {}", serviceName, channel.authority());
    return channel;
  }

  /**
   * Creation of a ManagedChannel to be stored in the m_channelPool ConcurrentHashMap
   *
   * @param refresh         Boolean representing if the current channel should be overwritten or not
   * @param serviceName     Name of the gRPC service to associate the ManagedChannel with
   * @param serviceLocation Needed for split endpoint information of the service
   * @return ManagedChannel built from the built ManagedChannel builder
   */
  private Channel getOrCreateChannelForServiceLocation(boolean refresh, String serviceName,
                                                       IServiceLocation serviceLocation) {
    ManagedChannelPair managedChannelPair;
    if (refresh) {
      // The new channel is built before the swap. ManagedChannel.shutdown lets calls already
      // started on the old channel finish but rejects new ones.
      managedChannelPair = createChannel(serviceLocation);
      ManagedChannelPair previousChannel = m_channelPool.put(serviceName, managedChannelPair);
      if (previousChannel != null) {
        previousChannel.shutdown();
      }
    } else {
      managedChannelPair = m_channelPool.computeIfAbsent(
              serviceName,
              id -> createChannel(serviceLocation));
    }

    Channel channel = managedChannelPair.getInterceptedChannel();
    m_logger.debug("ChannelCache is returning channel for {} with authority {}", serviceName, channel.authority());
    return channel;
  }

  // Creates a ManagedChannelPair from the given builder
  private ManagedChannelPair createChannel(ManagedChannelBuilder<?> builder) {
    return m_managedChannelFactory.create(builder);
  }

  // Creates a ManagedChannelPair for the host and port of the discovered service
  private ManagedChannelPair createChannel(IServiceLocation serviceLocation) {
    return m_managedChannelFactory.create(serviceLocation.getHost(), serviceLocation.getPort());
  }

  /**
   * Called by the container on bean destruction. Channels are only asked to shut down; nothing
   * waits for termination.
   */
  @PreDestroy
  void shutdown() {
    m_channelPool.forEach((id, channelPair) -> channelPair.shutdown());
  }
}
