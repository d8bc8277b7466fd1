/*
 * Checks that StatusServerFactory, made for a service named "orders", turns a
 * ServiceUnavailableException from an operation into an INTERNAL StatusRuntimeException that keeps
 * the exception's message as description and the exception itself as cause, and names both service
 * and operation in its trailers.
 */
package com.vallalor.grpc.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.junit.Test;

public class StatusServerFactoryTest {

  @Test
  public void protoExceptionIsInternalWithCauseAndNamingTrailers() {
    ServiceUnavailableException cause = new ServiceUnavailableException("list", "no backend");
    StatusRuntimeException e = new StatusServerFactory("orders").getProtoException("list", cause);

    assertEquals(Status.Code.INTERNAL, e.getStatus().getCode());
    assertEquals("no backend", e.getStatus().getDescription());
    assertSame(cause, e.getCause());
    assertEquals("orders", e.getTrailers().get(StatusAttributeKey.SERVICE_NAME));
    assertEquals("list", e.getTrailers().get(StatusAttributeKey.OPERATION_NAME));
  }
}
