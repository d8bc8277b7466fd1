package com.vallalor.grpc.channels;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * Interface IManagedChannelPairFactory is a factory available to produce managed channel
 * wrappers which can be used to intercept a client call.
 */
public interface IManagedChannelPairFactory {

    /**
     * Returns a ManagedChannel Wrapper which contains a reference to the original
     * ManagedChannel
     *
     * @param builder ManagedChannelBuilder
     */
    ManagedChannelPair create(ManagedChannelBuilder<?> builder);

    /**
     * Returns a ManagedChannel Wrapper which contains a reference to the original
     * instantiated ManagedChannel
     *
     * @param host host
     * @param port port
     */
    ManagedChannelPair create(String host, int port);

    /**
     * Returns a ManagedChannel Wrapper which contains a reference to the original
     * instantiated ManagedChannel
     *
     * @param managedChannel managedChannel
     */
    ManagedChannelPair create(ManagedChannel managedChannel);

    /**
     * Returns a ManagedChannel Wrapper which contains a reference to the original
     * instantiated ManagedChannel
     *
     * @param serviceName Name of the gRPC Service
     */
    ManagedChannelPair create(String serviceName);
}
