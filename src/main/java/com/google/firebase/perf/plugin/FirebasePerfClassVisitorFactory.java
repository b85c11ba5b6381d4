/*
 * Hooks a class-rewriting step into the Android Gradle build so that compiled classes get
 * performance instrumentation. A registration entry point subscribes to every application variant,
 * either through the components extension or, by reflection, through an older extension type. Each
 * variant is checked against the flag state and, if enabled, has this factory registered for all
 * classes, dependencies included. During the build, isInstrumentable filters classes by name, and
 * createClassVisitor wraps the next visitor in the chain with an InstrumentationVisitor set up for
 * that class.
 */
package com.google.firebase.perf.plugin;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.google.firebase.perf.plugin.instrumentation.Instrument;
import com.google.firebase.perf.plugin.instrumentation.InstrumentationConfigFactory;
import com.google.firebase.perf.plugin.instrumentation.InstrumentationVisitor;

import java.lang.reflect.InvocationTargetException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.objectweb.asm.ClassVisitor;

/** Factory for class visitors that instrument classes. */
public abstract class FirebasePerfClassVisitorFactory
    implements AsmClassVisitorFactory<InstrumentationParameters.None> {

  /**
   * Held as strings and loaded by name at runtime, so this class still loads when the plugin API
   * on the classpath lacks these types.
   */
  private static String REMOVED_ANDROID_COMPONENTS_EXTENSION_CLASS =
      "com.android.build.api.extension.AndroidComponentsExtension";
  private static String REMOVED_VARIANT_SELECTOR_CLASS =
      "com.android.build.api.extension.VariantSelector";

  @Nonnull
  @Override
  public ClassVisitor createClassVisitor(
      @Nonnull ClassContext classContext, @Nonnull ClassVisitor nextClassVisitor) {

    // Builds a fresh visitor per class, chained in front of nextClassVisitor, with per-class
    // settings derived from the class context and the API version read from the instrumentation
    // context.
    return new InstrumentationVisitor(
        getInstrumentationContext().getApiVersion().get(),
        nextClassVisitor,
        new InstrumentationConfigFactory().newClassDataBasedInstrumentationConfig(classContext));
  }

  @Override
  public boolean isInstrumentable(@Nonnull ClassData classData) {
    // The decision rests only on the class name; classes rejected here never reach
    // createClassVisitor.
    return Instrument.isClassInstrumentable(classData.getClassName());
  }

  public static void registerForProject(
      Project project,
      InstrumentationFlagState instrumentationFlagState,
      boolean useInstrumentationApi) {
    final AndroidComponentsExtension androidComponentsExtension =
        project.getExtensions().getByType(AndroidComponentsExtension.class);
    // The selector's all() matches every variant; the cast assumes each one is an
    // ApplicationVariant and throws ClassCastException otherwise.
    androidComponentsExtension.onVariants(
        androidComponentsExtension.selector().all(),
        (Object variant) ->
            registerForVariant(
                (ApplicationVariant) variant, instrumentationFlagState, useInstrumentationApi));
  }

  public static void registerForProjectWithDeprecatedVariantApi(
      Project project, InstrumentationFlagState instrumentationFlagState)
      throws ClassNotFoundException {
    // Mirrors registerForProject through reflection: load both types, fetch the extension, call
    // selector(), then onVariants with selector.all() and a callback.
    try {
      final Class<?> androidComponentsExtensionClass =
          FirebasePerfClassVisitorFactory.class
              .getClassLoader()
              .loadClass(REMOVED_ANDROID_COMPONENTS_EXTENSION_CLASS);

      final Class<?> variantSelectorClass =
          FirebasePerfClassVisitorFactory.class.getClassLoader().loadClass(REMOVED_VARIANT_SELECTOR_CLASS);

      final Object androidComponentsExtension =
          project.getExtensions().getByType(androidComponentsExtensionClass);

      final Object variantSelector = androidComponentsExtensionClass
          .getMethod("selector")
          .invoke(androidComponentsExtension);

      // The lookup needs the exact parameter types, and the callback is a Kotlin Function1, so it
      // must return Unit.INSTANCE.
      androidComponentsExtensionClass
          .getMethod("onVariants", variantSelectorClass, Function1.class)
          .invoke(
              androidComponentsExtension,
              variantSelector.getClass().getMethod("all").invoke(variantSelector),
              (Function1<ApplicationVariant, Unit>)
                  variant -> {
                    // Always passes false, so this path registers through the variant's own
                    // transform methods.
                    registerForVariant(variant, instrumentationFlagState, false);
                    return Unit.INSTANCE;
                  });
    } catch (ClassNotFoundException
        | NoSuchMethodException
        | IllegalAccessException
        | InvocationTargetException e) {
      // Every reflective failure, whether a missing class, a missing method or an exception thrown
      // by the invoked method, is rethrown as a GradleException that carries only the cause's
      // message.
      throw new GradleException("perf-plugin failed to register for project with AGP version 4.2.*: " + e.getMessage());
    }
  }

  private static void registerForVariant(
      ApplicationVariant appVariant,
      InstrumentationFlagState instrumentationFlagState,
      boolean useInstrumentationApi) {
    // Keeps the second element of each product-flavor pair, so the flag check sees the variant
    // name, the build type and a list of flavor values.
    boolean instrumentationEnabled =
        instrumentationFlagState.isEnabledFor(
            appVariant.getName(),
            appVariant.getBuildType(),
            appVariant.getProductFlavors().stream()
                .map(Pair::getSecond)
                .collect(Collectors.toList()));
    if (instrumentationEnabled) {
      // Both branches register the same factory with scope ALL and no parameters, then recompute
      // frames only for classes that were transformed; they differ only in where the API is
      // reached.
      if (useInstrumentationApi) {
        appVariant
            .getInstrumentation()
            .transformClassesWith(
                FirebasePerfClassVisitorFactory.class,
                InstrumentationScope.ALL,
                params -> Unit.INSTANCE);
        appVariant
            .getInstrumentation()
            .setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES);
      } else {
        appVariant.transformClassesWith(
            FirebasePerfClassVisitorFactory.class,
            InstrumentationScope.ALL,
            params -> Unit.INSTANCE);
        appVariant.setAsmFramesComputationMode(
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES);
      }
    }
  }
}
