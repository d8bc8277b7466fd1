/*
 * Sends one request to a gRPC service by reflection. A subclass's builder gathers a stub factory,
 * channel cache, method name, optional deadline, close-on-failure flag and service name, and the
 * constructor resolves the named one-argument method on the stub class once. Each sendRequest asks
 * the subclass for a channel, creates a stub from it, applies the deadline if one is set, and
 * invokes the resolved method with the request. An exception thrown by the stub is unwrapped and
 * rethrown, and before that it may cause the channel to be closed in the shared cache when it
 * signals that this service is unavailable.
 */
package com.vallalor.grpc.clientbuilder;

import com.google.common.base.Strings;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.status.StatusAttributeKey;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.Channel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal superclass responsible for sending requests to a proxied gRPC service.
 * Three types of requests can be sent depending on whether the stub is blocking or asynchronous:
 *
 * Blocking call:
 *
 * <p>
 * SomeServiceGrpc.SomeService.SomeServiceBlockingStub blockingStub =
 * SomeServiceGrpc.newBlockingStub(someServiceChannel);
 *
 * public Response sendRequest(Request request) { return blockingStub.sendRequest(request); }
 *
 * <p>
 * Asynchronous Call:
 *
 * <p>
 * SomeServiceGrpc.SomeService.SomeServiceFutureStub stub =
 * SomeServiceGrpc.newFutureStub(someServiceChannel);
 *
 * <p>
 * public ListenableFuture<Response> sendRequest(Request request) { return
 * stub.sendRequest(request); }
 *
 * <p>
 * Streaming call:
 *
 * <p>
 * // SomeService's stub returns an iterator for multiple responses
 * SomeServiceGrpc.SomeService.SomeServiceBlockingStub stub = SomeServiceGrpc.newBlocking(channel);
 *
 * <p>
 * public Iterator<Response> sendStreamingRequest(Request request) { return sendRequest(request) }
 */
abstract class AbstractRequestExecutor<ClientInterface> implements IRequestExecutor {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRequestExecutor.class);

  private final Class<ClientInterface> m_interfaceClass;
  private final StubFactory m_stubFactory;
  private final ChannelCache m_channelCache;
  private final Method m_requestMethod;
  /**
   * Null means no deadline is applied; otherwise each new stub gets a deadline this long, counted
   * from when the stub is created.
   */
  private final Duration m_deadlineDuration;
  /**
   * When false, closeChannelIfUnavailable does nothing, so failed channels stay in the cache.
   */
  private final boolean m_closeChannelOnFailure;
  /**
   * Compared with the service name found in error trailers, and passed to the cache when a channel
   * is closed.
   */
  private final String m_serviceName;

  /**
   * Self-typed builder: each setter casts this to ConcreteBuilder so chained calls keep the
   * subclass type, which holds only if a subclass names itself as ConcreteBuilder.
   */
  abstract static class Builder<InterfaceType, ConcreteBuilder extends Builder<InterfaceType, ConcreteBuilder>>
      implements IRequestExecutor.IBuilder<ConcreteBuilder> {
    private Class<InterfaceType> m_interfaceClass;
    private StubFactory m_stubFactory;
    private ChannelCache m_channelCache;
    private String m_requestMethodName;
    private Duration m_deadlineDuration;
    /**
     * Left unset, this defaults to false, so channels are not closed on failure.
     */
    private boolean m_closeChannelOnFailure;
    private String m_serviceName;

    @SuppressWarnings("unchecked")
    @Override
    public ConcreteBuilder setStubFactory(final StubFactory stubFactory) {
      m_stubFactory = stubFactory;
      return (ConcreteBuilder) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConcreteBuilder setChannelCache(final ChannelCache channelCache) {
      m_channelCache = channelCache;
      return (ConcreteBuilder) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConcreteBuilder setMethodName(final String methodName) {
      m_requestMethodName = methodName;
      return (ConcreteBuilder) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConcreteBuilder setDeadlineDuration(final Duration duration) {
      m_deadlineDuration = duration;
      return (ConcreteBuilder) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConcreteBuilder setCloseOnFailure(final boolean shouldCloseOnFailure) {
      m_closeChannelOnFailure = shouldCloseOnFailure;
      return (ConcreteBuilder) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConcreteBuilder setServiceName(final String serviceName) {
      m_serviceName = serviceName;
      return (ConcreteBuilder) this;
    }


    /**
     * Only the interface class is set here; every other field stays null or false until its setter
     * is called.
     */
    protected Builder(Class<InterfaceType> interfaceClass) {
      m_interfaceClass = interfaceClass;
    }
  }

  @Override
  public Class<?> getRequestClass() {
    // The resolved method has exactly one parameter, so index 0 is the request message type.
    return m_requestMethod.getParameterTypes()[0];
  }

  @Override
  public Class<?> getRequestMethodReturnType() {
    // For a future stub method returning ListenableFuture<Response>, the raw type is a Future, so
    // the first type argument, Response, is returned; other return types are reported as declared.
    if (!Future.class.isAssignableFrom(m_requestMethod.getReturnType())) {
      return m_requestMethod.getReturnType();
    }

    return (Class<?>) ((ParameterizedType) m_requestMethod.getGenericReturnType())
        .getActualTypeArguments()[0];
  }

  @Override
  public Object sendRequest(Object request) throws Throwable {
    // A new stub is built for each call, so the channel the subclass returns now and a fresh
    // deadline apply to this request only.
    final AbstractStub<?> stub = getGrpcStub(m_channelCache);

    try {
      // Anything the stub method throws reaches us wrapped in InvocationTargetException.
      return m_requestMethod.invoke(stub, request);
    } catch (InvocationTargetException ite) {
      final Throwable cause = ite.getTargetException();
      // The channel is read from the stub that failed, so the channel closed is the one this
      // request actually used.
      closeChannelIfUnavailable(stub.getChannel(), cause);
      // Rethrowing the cause lets callers see the StatusRuntimeException itself rather than the
      // reflection wrapper.
      throw cause;
    }
  }

  @SuppressWarnings("unchecked")
  protected AbstractRequestExecutor(Builder<ClientInterface, ?> builder) {
    final Class<ClientInterface> interfaceClass = builder.m_interfaceClass;
    if (interfaceClass == null) {
      throw new IllegalStateException("ProxyClient was built with no interface class defined");
    }

    m_interfaceClass = interfaceClass;
    m_stubFactory = builder.m_stubFactory;
    m_channelCache = builder.m_channelCache;
    // Resolving the method here makes a missing or ambiguous method name fail when the executor is
    // built, not on its first request.
    m_requestMethod =
        findRequestMethod(interfaceClass, builder.m_stubFactory, builder.m_requestMethodName);
    m_deadlineDuration = builder.m_deadlineDuration;
    m_closeChannelOnFailure = builder.m_closeChannelOnFailure;
    m_serviceName = builder.m_serviceName;
  }

  protected String getServiceName() {
    return m_serviceName;
  }

  protected String getInterfaceClassName() {
    return m_interfaceClass.getName();
  }

  /**
   * Returns the channel used to create the service stub for the proxied service.
   *
   * @return The channel from which the stub is generated.
   */
  protected abstract Channel getChannel(final ChannelCache channelCache);


  /**
   * Closes the underlying channel used to communicate to this service if necessary
   */
  protected void closeChannelFromCache(final ChannelCache channelCache, final Throwable status) {
    // Unlike sendRequest, this checks whatever channel getChannel returns now, which is the failed
    // channel only if the subclass hands back the same one again.
    closeChannelIfUnavailable(getChannel(channelCache), status);
  }

  private Method findRequestMethod(
      final Class<ClientInterface> clazz, final StubFactory stubFactory, final String requestName) {
    final Class<?> stubClass = stubFactory.getStubClass();
    // getMethods includes inherited public methods; overloads are narrowed to those taking exactly
    // one argument, matching the single-argument invoke in sendRequest.
    final List<Method> methods = Stream.of(stubClass.getMethods())
        .filter(method -> requestName.equals(method.getName()))
        .filter(method -> method.getParameterCount() == 1).collect(Collectors.toList());

    // Exactly one match is accepted; zero or several matches both stop construction.
    if (methods.size() == 0) {
      throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName()
          + "', but failed to find the request method '" + requestName + "' on the service stub.");
    } else if (methods.size() != 1) {
      throw new IllegalStateException(
          "ProxyClient was used with class '" + clazz.getName()
              + "', but found multiple request methods '" + requestName + "' on the service stub.");
    }

    return methods.get(0);
  }

  private AbstractStub<?> getGrpcStub(final ChannelCache channelCache) {
    final Channel channel = getChannel(channelCache);
    AbstractStub <?> stub = m_stubFactory.create(channel);
    if (m_deadlineDuration != null) {
      // The duration is cut to whole milliseconds, so 1500 microseconds becomes a 1 ms deadline.
      stub = stub.withDeadlineAfter(m_deadlineDuration.toMillis(), TimeUnit.MILLISECONDS);
    }
    return stub;
  }

  private void closeChannelIfUnavailable(final Channel channel, final Throwable status) {
    // Close the cached channel if it is no longer usable.
    if (m_closeChannelOnFailure
        && (status instanceof StatusRuntimeException)) {
      StatusRuntimeException sre = (StatusRuntimeException) status;
      // Two cases count as unavailable: status UNAVAILABLE, or INTERNAL whose cause is a
      // ServiceUnavailableException.
      if (sre.getStatus().getCode().equals(Status.Code.UNAVAILABLE) || (
          sre.getStatus().getCode().equals(Status.Code.INTERNAL)
              && sre.getCause() instanceof ServiceUnavailableException)) {
        Metadata trailers = sre.getTrailers();
        if (trailers != null) {
          // only want an unavailable service to close its own channel
          String calledServiceName = trailers.get(StatusAttributeKey.SERVICE_NAME);
          // If the trailers name a different service, the failure came from further downstream, so
          // this channel stays open. For example, an executor for service A that gets trailers
          // naming B returns here. Missing trailers, a null or empty name, or a name equal to this
          // service all fall through to the close.
          if (!Strings.isNullOrEmpty(calledServiceName) && !calledServiceName.equals(
              m_serviceName)) {
            // The guard skips reading the operation name from the trailers when debug logging is
            // off.
            if (LOGGER.isDebugEnabled()) {
              String operationName = trailers.get(StatusAttributeKey.OPERATION_NAME);
              LOGGER.debug(
                  "UNAVAILABLE Status from {} for {} is transitive to the {} service called",
                  calledServiceName, operationName, m_serviceName);
            }
            return;
          }
        }


        LOGGER.info("Closing unavailable channel for '{}' through authority '{}'", m_serviceName,
            channel.authority());
        // The cache receives both the service name and the exact channel object, so only the
        // channel used by the failed call is closed.
        m_channelCache.closeChannel(m_serviceName, channel);
      }
    }
  }
}
