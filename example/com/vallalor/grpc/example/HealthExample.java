package com.vallalor.grpc.example;

import com.vallalor.grpc.clientbuilder.ProxyClient;
import com.vallalor.grpc.clientbuilder.StubFactory;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.InMemoryServiceDiscovery;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;

import io.grpc.Server;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.services.HealthStatusManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The README's example: starts a gRPC Health server on a free loopback port, registers it in the
 * stubs/ discovery under "health" and checks names on it through a ProxyClient built by Spring.
 * Its arguments are NAME=STATUS pairs, which it sets on the server, and plain names.
 */
public final class HealthExample {

  /** The Health calls that the example makes. */
  public interface HealthClient {
    HealthCheckResponse check(HealthCheckRequest request);
  }

  private HealthExample() {
  }

  /**
   * Prints "NAME: STATUS" for each name given, or the gRPC error code of its check.
   */
  public static void main(String[] args) throws Exception {
    HealthStatusManager health = new HealthStatusManager();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    Server server = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, 0))
        .addService(health.getHealthService()).build().start();
    InMemoryServiceDiscovery discovery = new InMemoryServiceDiscovery();
    discovery.register("health", loopback.getHostAddress(), server.getPort());
    ServiceDiscoveryProvider.setServiceDiscovery(discovery);

    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(IServiceDiscovery.class, () -> discovery);
    context.scan("com.vallalor.grpc");
    context.refresh();
    try {
      // No host: "health" is resolved through the discovery name resolver.
      HealthClient client = context.getBean(ProxyClient.class).create(
          new ProxyClient.Parameters<>(HealthClient.class,
              new StubFactory<>(HealthGrpc.HealthBlockingStub.class, HealthGrpc::newBlockingStub))
              .setServiceName("health")
              .setDeadline(Duration.ofSeconds(10)));

      List<String> names = new ArrayList<>();
      for (String arg : args) {
        String[] nameAndStatus = arg.split("=", 2);
        if (nameAndStatus.length == 2) {
          health.setStatus(nameAndStatus[0],
              HealthCheckResponse.ServingStatus.valueOf(nameAndStatus[1]));
        }
        names.add(nameAndStatus[0]);
      }
      for (String name : names) {
        try {
          HealthCheckRequest request = HealthCheckRequest.newBuilder().setService(name).build();
          System.out.println(name + ": " + client.check(request).getStatus());
        } catch (StatusRuntimeException e) {
          System.out.println(name + ": " + e.getStatus().getCode());
        }
      }
    } finally {
      context.close();
      server.shutdownNow();
    }
  }
}
