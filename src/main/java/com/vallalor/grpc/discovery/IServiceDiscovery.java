package com.vallalor.grpc.discovery;

import com.vallalor.microservices.status.service.StatusException;

import java.util.List;

/**
 * Finds the running instances of a service by its name.
 */
public interface IServiceDiscovery {
  /**
   * Returns one location of the service, or null when the service is unknown.
   *
   * @param serviceName Name of the service
   */
  IServiceLocation getSingleInstance(String serviceName);

  /**
   * Returns every location of the service.
   *
   * @param serviceName Name of the service
   * @throws StatusException when discovery fails
   */
  List<IServiceLocation> getAllInstances(String serviceName) throws StatusException;
}
