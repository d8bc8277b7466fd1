package com.vallalor.grpc.channels;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * Class ManagedChannelPairFactory is a factory class available to produce managed channels
 * to be used within the ChannelCache.
 */
@Service
class ManagedChannelPairFactory implements IManagedChannelPairFactory {

  private final List<ClientInterceptor> m_clientInterceptors;

  /**
   * Constructor for the channel factory
   */
  @Inject
  ManagedChannelPairFactory(List<ClientInterceptor> clientInterceptors) {
    m_clientInterceptors = clientInterceptors;
  }

  /**
   * Returns a pair whose origin and intercepted channel are both the channel built from the builder
   *
   * @param builder ManagedChannelBuilder
   */
  @Override
  public ManagedChannelPair create(ManagedChannelBuilder<?> builder) {
    // This factory's interceptor list is not applied here; any interceptors must already be on the
    // builder. The built channel serves as both origin and intercepted channel.
    ManagedChannel interceptedChannel = builder.build();
    return new ManagedChannelPair(interceptedChannel, interceptedChannel);
  }

  /**
   * Returns a ManagedChannel with interceptors attached
   *
   * @param host host
   * @param port port
   */
  @Override
  public ManagedChannelPair create(String host, int port) {
    // Discovered host and port are always dialed in plaintext.
    ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forAddress(host, port).usePlaintext();
    ManagedChannel originChannel = builder.build();
    return create(originChannel);
  }

  /**
   * Returns a ManagedChannel with interceptors attached
   *
   * @param managedChannel channel to be intercepted
   */
  @Override
  public ManagedChannelPair create(ManagedChannel managedChannel) {
    // The interceptors wrap the channel without owning it, so shutting down the pair still closes
    // the managed channel.
    Channel interceptedChannel = ClientInterceptors.intercept(managedChannel, m_clientInterceptors);
    return new ManagedChannelPair(managedChannel, interceptedChannel);
  }

  /**
   * Returns a ManagedChannel with interceptors attached
   *
   * @param serviceName Name of the gRPC Service
   */
  @Override
  public ManagedChannelPair create(String serviceName) {
      // The given provider resolves the target. A name without a scheme maps to a
      // ServiceDiscoveryBasedNameResolver, while a name with a scheme gets null from that
      // provider.
      ManagedChannel originChannel = ManagedChannelBuilder
            .forTarget(serviceName)
            .defaultLoadBalancingPolicy("round_robin")
            .nameResolverFactory(new ServiceDiscoveryBasedNameResolverProvider())
            .usePlaintext() // Default to plaintext communication
            .build();
      return create(originChannel);
    }
  }
