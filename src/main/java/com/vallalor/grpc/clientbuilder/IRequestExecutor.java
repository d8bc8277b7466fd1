package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.channels.ChannelCache;

import java.time.Duration;

/**
 * Internal Interface used to define a request to a particular gRPC service.
 */
interface IRequestExecutor {
  /** Returns the class of the request message accepted by the stub's request method. */
  public Class<?> getRequestClass();

  /** Returns the class returned by this request's method implementation. */
  public Class<?> getRequestMethodReturnType();

  /** Sends the request to the external gRPC service. */
  public Object sendRequest(Object request) throws Throwable;

  /**
   * Self-bounded, so every setter returns the implementing builder type and chained calls keep it.
   */
  interface IBuilder<ConcreteBuilder extends IBuilder<ConcreteBuilder>> {
    public ConcreteBuilder setStubFactory(final StubFactory stubClassFactory);

    public ConcreteBuilder setChannelCache(final ChannelCache channelCache);

    public ConcreteBuilder setMethodName(final String requestMethodName);

    public ConcreteBuilder setDeadlineDuration(final Duration duration);

    public ConcreteBuilder setCloseOnFailure(final boolean shouldCloseOnFailure);

    public ConcreteBuilder setServiceName(final String serviceName);

    /**
     * The executor type is inferred from the caller's assignment target and is not checked by this
     * signature.
     */
    public <ConcreteExecutor> ConcreteExecutor build();
  }
}
