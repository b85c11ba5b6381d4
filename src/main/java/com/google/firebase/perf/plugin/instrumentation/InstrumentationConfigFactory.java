/*
 * Builds a lookup from a call's owner and method to the wrapped type the call belongs to, or null.
 * The owner matches when it is that type or when its class data lists the type as a superclass or
 * interface.
 */
package com.google.firebase.perf.plugin.instrumentation;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/** Creates the config that tells which calls of a class go through the performance library. */
public class InstrumentationConfigFactory {

  /**
   * Each entry is the type, a dot, then the name plus descriptor, which is the same key the lookup
   * builds.
   */
  private static final List<String> WRAPPED_CALLS =
      List.of(
          "java/net/URL.openConnection()Ljava/net/URLConnection;",
          "java/net/URL.openConnection(Ljava/net/Proxy;)Ljava/net/URLConnection;",
          "java/net/URL.openStream()Ljava/io/InputStream;",
          "java/net/URL.getContent()Ljava/lang/Object;",
          "java/net/URL.getContent([Ljava/lang/Class;)Ljava/lang/Object;",
          "okhttp3/Call.execute()Lokhttp3/Response;",
          "okhttp3/Call.enqueue(Lokhttp3/Callback;)V");

  /** The config gives the wrapped type that a rewritten call's owner is or extends, else null. */
  public BiFunction<String, String, String> newClassDataBasedInstrumentationConfig(
      ClassContext classContext) {
    // Example: owner com/example/Fetch$AppCall with execute()Lokhttp3/Response; keeps only
    // okhttp3/Call after the first filter, then matches through AppCall's interfaces.
    return (owner, method) ->
        Stream.of("java/net/URL", "okhttp3/Call")
            .filter(type -> WRAPPED_CALLS.contains(type + "." + method))
            .filter(type -> owner.equals(type) || extendsType(classContext, owner, type))
            .findFirst()
            .orElse(null);
  }

  private static boolean extendsType(ClassContext classContext, String owner, String type) {
    // Class data is looked up by dotted name, and a null result counts as no match.
    final ClassData classData = classContext.loadClassData(owner.replace('/', '.'));
    final String dottedType = type.replace('/', '.');
    return classData != null
        && (classData.getSuperClasses().contains(dottedType)
            || classData.getInterfaces().contains(dottedType));
  }
}
