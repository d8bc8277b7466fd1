package com.vallalor.grpc.status;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * Makes the gRPC error statuses of one service.
 */
public class StatusServerFactory {
  private final String m_serviceName;

  /**
   * @param serviceName Name of the service that the statuses come from
   */
  public StatusServerFactory(String serviceName) {
    m_serviceName = serviceName;
  }

  /**
   * Returns an INTERNAL status exception caused by the given exception, with trailers naming this
   * factory's service and the failed operation.
   *
   * @param operationName Name of the operation that failed
   * @param exception     Cause of the failure
   */
  public StatusRuntimeException getProtoException(String operationName, Exception exception) {
    Metadata trailers = new Metadata();
    trailers.put(StatusAttributeKey.SERVICE_NAME, m_serviceName);
    trailers.put(StatusAttributeKey.OPERATION_NAME, operationName);
    return Status.INTERNAL
        .withDescription(exception.getMessage())
        .withCause(exception)
        .asRuntimeException(trailers);
  }
}
