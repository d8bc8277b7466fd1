package com.vallalor.microservices.status.service;

/**
 * A checked exception that carries the name of the operation that failed.
 */
public class StatusException extends Exception {
  private final String m_operationName;

  /**
   * @param operationName Name of the operation that failed
   * @param message       Description of the failure
   */
  public StatusException(String operationName, String message) {
    super(message);
    m_operationName = operationName;
  }

  /**
   * Returns the name of the operation that failed.
   */
  public String getOperationName() {
    return m_operationName;
  }
}
