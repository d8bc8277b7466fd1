package com.vallalor.grpc.discovery;

/**
 * Where one instance of a service can be reached.
 */
public interface IServiceLocation {
  /** Returns the host name or address of the instance. */
  String getHost();

  /** Returns the port of the instance. */
  int getPort();
}
