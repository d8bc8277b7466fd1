/*
 * Runs HealthExample.main with standard output captured and checks one "name: status" line per
 * argument, where a bare name without "=STATUS" reports NOT_FOUND.
 */
package com.vallalor.grpc.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HealthExampleTest {

  @Test
  public void examplePrintsTheStatusOfEachName() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      HealthExample.main(new String[] {"orders=SERVING", "billing=NOT_SERVING", "mail"});
    } finally {
      // Restored in finally so a failing main cannot leave System.out redirected.
      System.setOut(out);
    }
    assertEquals(String.format("orders: SERVING%nbilling: NOT_SERVING%nmail: NOT_FOUND%n"),
        printed.toString());
  }
}
