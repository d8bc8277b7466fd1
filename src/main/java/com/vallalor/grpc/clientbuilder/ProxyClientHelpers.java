package com.vallalor.grpc.clientbuilder;

import com.google.common.base.Strings;

/**
 * Helpers shared by ProxyClient and the channel factory.
 */
public final class ProxyClientHelpers {

  private ProxyClientHelpers() {
  }

  /**
   * Returns the service name set on the parameters or, when none is set, the gRPC service name
   * (SERVICE_NAME) of the generated class that encloses the stub class.
   *
   * @param parameters Parameters of the proxied client
   */
  public static String getServiceName(ProxyClient.Parameters<?> parameters) {
    if (!Strings.isNullOrEmpty(parameters.getServiceName())) {
      return parameters.getServiceName();
    }
    Class<?> stubClass = parameters.getStubFactory().getStubClass();
    Class<?> grpcClass = stubClass.getEnclosingClass();
    try {
      if (grpcClass != null) {
        return (String) grpcClass.getField("SERVICE_NAME").get(null);
      }
    } catch (ReflectiveOperationException e) {
      // reported below
    }
    throw new IllegalStateException(
        "No service name set, and none found for stub " + stubClass.getName());
  }
}
