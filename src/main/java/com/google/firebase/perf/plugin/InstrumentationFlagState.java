package com.google.firebase.perf.plugin;

import java.util.List;
import java.util.Objects;
import org.gradle.api.Project;

/** Tells whether a variant is instrumented: one project property decides for all, on if unset. */
public class InstrumentationFlagState {

  private static final String PROPERTY = "firebasePerformanceInstrumentationEnabled";

  private final Project project;

  public InstrumentationFlagState(Project project) {
    this.project = project;
  }

  public boolean isEnabledFor(String variantName, String buildType, List<String> flavors) {
    // An unset property reads as "true", so instrumentation stays on by default.
    final String value = Objects.toString(project.findProperty(PROPERTY), "true");
    // A case-insensitive match lets "TRUE" through to parseBoolean, while a value like "yes" fails
    // instead of reading as false.
    if (!value.matches("(?i)true|false")) {
      throw new IllegalStateException(PROPERTY + " must be true or false, not " + value);
    }
    return Boolean.parseBoolean(value);
  }
}
