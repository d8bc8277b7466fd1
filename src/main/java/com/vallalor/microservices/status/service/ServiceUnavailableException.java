package com.vallalor.microservices.status.service;

/**
 * A StatusException telling that the service behind the operation is unavailable.
 */
public class ServiceUnavailableException extends StatusException {

  /**
   * @param operationName Name of the operation that failed
   * @param message       Description of the failure
   */
  public ServiceUnavailableException(String operationName, String message) {
    super(operationName, message);
  }
}
