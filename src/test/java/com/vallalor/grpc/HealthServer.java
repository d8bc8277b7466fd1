/*
 * Starts a real Netty server for a HealthStatusManager's Health service, optionally behind the
 * given server interceptors, and records the request headers of each call so tests can inspect
 * what a client sent. Statuses are changed through set, and the static helpers build a loopback
 * server builder, a check request and a blocking check with a ten-second deadline. Closing shuts
 * the server down at once.
 */
package com.vallalor.grpc;

import io.grpc.Channel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.services.HealthStatusManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * A real gRPC Health server on a free loopback port, for the tests.
 */
public final class HealthServer implements AutoCloseable {
  /**
   * The empty service name stands for the whole server and starts as SERVING, which is what the
   * tests check with "".
   */
  private final HealthStatusManager m_health = new HealthStatusManager();
  private final Server m_server;
  /**
   * Written on server threads for each call and read by the test thread, hence volatile; null
   * until the first call arrives.
   */
  private volatile Metadata m_lastHeaders;

  public HealthServer(ServerInterceptor... interceptors) throws IOException {
    this(loopback(), interceptors);
  }

  public HealthServer(NettyServerBuilder builder, ServerInterceptor... interceptors)
      throws IOException {
    // The recording interceptor wraps the outside, so it runs before the given interceptors and
    // stores the headers as the client sent them.
    m_server = builder
        .addService(ServerInterceptors.intercept(
            ServerInterceptors.intercept(m_health.getHealthService(), interceptors),
            new ServerInterceptor() {
              @Override
              public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
                  ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
                m_lastHeaders = headers;
                return next.startCall(call, headers);
              }
            }))
        .build().start();
  }

  /** Returns the request headers of the last call. */
  public Metadata getLastHeaders() {
    return m_lastHeaders;
  }

  public static NettyServerBuilder loopback() {
    // Port 0 lets the system pick a free port; getPort reads it back after start.
    return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
  }

  public static HealthCheckRequest request(String service) {
    return HealthCheckRequest.newBuilder().setService(service).build();
  }

  /** Checks the service through the channel with a blocking Health stub. */
  public static ServingStatus check(Channel channel, String service) {
    return HealthGrpc.newBlockingStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS)
        .check(request(service)).getStatus();
  }

  public HealthServer set(String service, ServingStatus status) {
    m_health.setStatus(service, status);
    return this;
  }

  public int getPort() {
    return m_server.getPort();
  }

  @Override
  public void close() {
    m_server.shutdownNow();
  }
}
