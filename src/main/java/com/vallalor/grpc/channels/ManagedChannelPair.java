package com.vallalor.grpc.channels;

import com.google.common.base.Preconditions;

import io.grpc.Channel;
import io.grpc.ManagedChannel;

/**
 * Ease of use wrapper for the ChannelCache
 */
public class ManagedChannelPair {

  /**
   * The origin channel owns the transport and is what gets shut down. The intercepted one is the
   * wrapper handed to callers.
   */
  private ManagedChannel m_originChannel;
  private Channel m_interceptedChannel;

  /**
   * Constructor for the Pair class
   *
   * @param originChannel       ManagedChannel originally instiantiated
   * @param interceptedChannel  Channel that is returned after intercepting the originChannel
   */
  ManagedChannelPair(ManagedChannel originChannel, Channel interceptedChannel) {
    m_originChannel = Preconditions.checkNotNull(originChannel);
    m_interceptedChannel = Preconditions.checkNotNull(interceptedChannel);
  }

  /**
   * Retrieves the intercepted channel
   */
  public Channel getInterceptedChannel() {
    return m_interceptedChannel;
  }

  /**
   * Shutdown goes to the origin channel because the intercepted wrapper has no lifecycle of its
   * own.
   */
  void shutdown() {
    m_originChannel.shutdown();
  }
}
