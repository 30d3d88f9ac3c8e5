package com.dratetec.poolninjafree;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/** What reached the engine: the lines that the engine stand-in prints on System.out. */
class EngineLines extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream saved;

    @Override
    protected void before() {
        saved = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(saved);
    }

    List<String> lines() {
        synchronized (printed) {
            return Arrays.asList(printed.toString().split("\n"));
        }
    }
}
