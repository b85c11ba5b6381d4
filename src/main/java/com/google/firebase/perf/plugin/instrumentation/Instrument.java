package com.google.firebase.perf.plugin.instrumentation;

import java.util.stream.Stream;

/** Decides which classes are instrumented: not Android's, the wrappers' own or OkHttp's. */
public final class Instrument {

  public static boolean isClassInstrumentable(String className) {
    // Names are dotted and matched by prefix, so subpackages such as okhttp3.internal are skipped
    // too.
    return Stream.of("android.", "com.google.firebase.", "okhttp3.", "okio.")
        .noneMatch(className::startsWith);
  }
}
