package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.channels.ChannelCache;

import io.grpc.Channel;
import io.grpc.ManagedChannelBuilder;

/**
 * Sends the requests of one interface method over the channel that ChannelCache keeps for the
 * service, built from this client's channel builder.
 */
class RequestExecutor<ClientInterface> extends AbstractRequestExecutor<ClientInterface> {
  private final ManagedChannelBuilder<?> m_channelBuilder;

  private RequestExecutor(Builder<ClientInterface> builder) {
    super(builder);
    m_channelBuilder = builder.m_channelBuilder;
  }

  @Override
  protected Channel getChannel(final ChannelCache channelCache) {
    return channelCache.getOrCreateChannel(getServiceName(), m_channelBuilder);
  }

  /**
   * Builds a RequestExecutor.
   */
  static class Builder<InterfaceType>
      extends AbstractRequestExecutor.Builder<InterfaceType, Builder<InterfaceType>> {
    private ManagedChannelBuilder<?> m_channelBuilder;

    Builder(Class<InterfaceType> interfaceClass) {
      super(interfaceClass);
    }

    /** Sets the builder of the channel that ChannelCache keeps for the service. */
    Builder<InterfaceType> setChannelBuilder(final ManagedChannelBuilder<?> channelBuilder) {
      m_channelBuilder = channelBuilder;
      return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <ConcreteExecutor> ConcreteExecutor build() {
      return (ConcreteExecutor) new RequestExecutor<>(this);
    }
  }
}
