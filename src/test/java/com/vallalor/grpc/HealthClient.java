package com.vallalor.grpc;

import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;

import java.util.Iterator;

/**
 * A plain Java interface of the Health service's blocking stub methods, for the tests.
 */
public interface HealthClient {
  HealthCheckResponse check(HealthCheckRequest request);

  Iterator<HealthCheckResponse> watch(HealthCheckRequest request);
}
