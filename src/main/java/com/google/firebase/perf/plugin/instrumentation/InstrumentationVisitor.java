/*
 * Wraps each method's visitor so every call instruction is checked against the config: matched
 * calls are rerouted to static methods of a performance wrapper class, and the others pass through
 * unchanged.
 */
package com.google.firebase.perf.plugin.instrumentation;

import java.util.function.BiFunction;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Rewrites the network calls of every method to go through the performance library. */
public class InstrumentationVisitor extends ClassVisitor {

  private final BiFunction<String, String, String> config;

  public InstrumentationVisitor(
      int api, ClassVisitor next, BiFunction<String, String, String> config) {
    super(api, next);
    this.config = config;
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    return new MethodVisitor(
        api, super.visitMethod(access, name, descriptor, signature, exceptions)) {
      @Override
      public void visitMethodInsn(
          int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // The key joins the name and descriptor, e.g. openStream()Ljava/io/InputStream;.
        final String type = config.apply(owner, name + descriptor);
        // Only okhttp3/Call picks the OkHttp wrapper; any other matched type gets the URL
        // connection one.
        final String wrapper =
            "com/google/firebase/perf/network/FirebasePerf"
                + ("okhttp3/Call".equals(type) ? "OkHttpClient" : "UrlConnection");
        if (type == null) {
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        } else if (name.equals("openConnection")) {
          final String instrument = "(Ljava/lang/Object;)Ljava/lang/Object;";
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
          // instrument takes and returns Object, so the cast restores the URLConnection type that
          // later code expects.
          super.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "instrument", instrument, false);
          super.visitTypeInsn(Opcodes.CHECKCAST, "java/net/URLConnection");
        } else {
          // The receiver becomes the first argument, so ()Ljava/io/InputStream; turns into
          // (Ljava/net/URL;)Ljava/io/InputStream; and the stack stays unchanged.
          final String wrapperDescriptor = "(L" + type + ";" + descriptor.substring(1);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, name, wrapperDescriptor, false);
        }
      }
    };
  }
}
