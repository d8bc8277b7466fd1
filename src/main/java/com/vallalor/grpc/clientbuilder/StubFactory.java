package com.vallalor.grpc.clientbuilder;

import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

import java.util.function.Function;

/**
 * Makes gRPC stubs of one class on a given channel, e.g.
 * {@code new StubFactory<>(HealthGrpc.HealthBlockingStub.class, HealthGrpc::newBlockingStub)}.
 */
public class StubFactory<Stub extends AbstractStub<Stub>> {
  private final Class<Stub> m_stubClass;
  private final Function<Channel, Stub> m_stubCreator;

  /**
   * @param stubClass   Class of the stubs made
   * @param stubCreator Makes a stub on a channel, usually a newXxxStub method of the *Grpc class
   */
  public StubFactory(Class<Stub> stubClass, Function<Channel, Stub> stubCreator) {
    m_stubClass = stubClass;
    m_stubCreator = stubCreator;
  }

  /** Returns the class of the stubs made. */
  public Class<Stub> getStubClass() {
    return m_stubClass;
  }

  /** Returns a new stub on the given channel. */
  public Stub create(Channel channel) {
    return m_stubCreator.apply(channel);
  }
}
