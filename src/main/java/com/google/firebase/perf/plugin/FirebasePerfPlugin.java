/*
 * Registers the class visitor factory for a project with one shared flag state: through the
 * deprecated variant API when the components extension class can't be loaded, otherwise through
 * the newer API, which is told whether the plugin version is at least 7.2.
 */
package com.google.firebase.perf.plugin;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.variant.AndroidComponentsExtension;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/** Registers the instrumentation of an app's network calls on its variants. */
public class FirebasePerfPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {
    final InstrumentationFlagState state = new InstrumentationFlagState(project);
    try {
      Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
    } catch (ClassNotFoundException androidGradlePlugin42) {
      try {
        FirebasePerfClassVisitorFactory.registerForProjectWithDeprecatedVariantApi(project, state);
        return;
      } catch (ClassNotFoundException e) {
        // With neither API loadable, registration cannot go on.
        throw new AssertionError(e);
      }
    }
    final AndroidPluginVersion version =
        project.getExtensions().getByType(AndroidComponentsExtension.class).getPluginVersion();
    FirebasePerfClassVisitorFactory.registerForProject(
        project, state, version.compareTo(new AndroidPluginVersion(7, 2)) >= 0);
  }
}
