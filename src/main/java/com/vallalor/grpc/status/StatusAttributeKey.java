package com.vallalor.grpc.status;

import io.grpc.Metadata;

/**
 * Trailer keys naming the service and the operation that an error status comes from.
 */
public final class StatusAttributeKey {
  /** Name of the service that made the status. */
  public static final Metadata.Key<String> SERVICE_NAME =
      Metadata.Key.of("service-name", Metadata.ASCII_STRING_MARSHALLER);

  /** Name of the operation that failed. */
  public static final Metadata.Key<String> OPERATION_NAME =
      Metadata.Key.of("operation-name", Metadata.ASCII_STRING_MARSHALLER);

  private StatusAttributeKey() {
  }
}
