package com.google.firebase.perf.plugin

import static groovy.test.GroovyAssert.shouldFail

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.Instrumentation
import com.android.build.api.variant.VariantSelector
import org.gradle.api.GradleException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/** The plugin's jobs, in a project where the test plays the Android Gradle plugin's part. */
class FirebasePerfPluginTest {

  static final PROPERTY = 'firebasePerformanceInstrumentationEnabled'

  final project = ProjectBuilder.builder().build()
  final registered = new TreeMap()
  final factories = [:]

  /** Applies the plugin after Android Gradle plugin major.minor, with two variants. */
  def apply(int major, int minor, String... properties) {
    properties*.split('=').each { project.ext.set(*it) }
    def selector
    selector = [all: { selector }] as VariantSelector
    project.extensions.add('androidComponents', [
      getPluginVersion: { new AndroidPluginVersion(major, minor) },
      selector: { selector },
      onVariants: { all, action -> ['debug', 'release'].each { action.execute(variant(it)) } }
    ] as AndroidComponentsExtension)
    project.pluginManager.apply('com.google.firebase.firebase-perf')
    registered
  }

  /** A variant, or its instrumentation, that records what is registered on it. */
  def variant(String name, String where = 'variant') {
    def record = { registered[name] = [registered[name], "$where $it"].findAll().join(', ') }
    [
      getName: { name },
      getBuildType: { name },
      getProductFlavors: { [] },
      getInstrumentation: { variant(name, 'instrumentation') },
      transformClassesWith: { type, scope, parameters ->
        factories[name] = type
        record("$type.simpleName $scope")
      },
      setAsmFramesComputationMode: record
    ].asType(where == 'variant' ? ApplicationVariant : Instrumentation)
  }

  static registrations(where) {
    def each =
        "$where FirebasePerfClassVisitorFactory ALL, $where COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES"
    [debug: each, release: each]
  }

  @Test
  void registersOnInstrumentationFrom72() {
    assert apply(7, 4) == registrations('instrumentation')
  }

  @Test
  void registersOnVariantsBefore72() {
    assert apply(7, 1) == registrations('variant')
  }

  @Test
  void failsToRegisterWithoutThe42Api() {
    assert shouldFail(GradleException) {
      FirebasePerfClassVisitorFactory.registerForProjectWithDeprecatedVariantApi(project, null)
    }.message.startsWith('perf-plugin failed to register for project with AGP version 4.2.*: ')
  }

  @Test
  void propertyTurnsInstrumentationOff() {
    assert apply(7, 4, "$PROPERTY=FALSE") == [:]
  }

  @Test
  void propertyThatIsNotABooleanFails() {
    def e = shouldFail { apply(7, 4, "$PROPERTY=maybe") }
    assert e.cause.message == "$PROPERTY must be true or false, not maybe"
  }

  @Test
  void rewritesNetworkCallsOfAppClassesOnly() {
    apply(7, 4)
    def factory = project.objects.newInstance(factories.debug)
    factory.instrumentationContext.apiVersion.set(Opcodes.ASM9)
    // A class with the given name, which is also the name of its one interface.
    def data = { name ->
      [getClassName: { name }, getInterfaces: { [name] }, getSuperClasses: { [] }] as ClassData
    }
    assert ['com.example.Fetch', 'com.google.firebase.X', 'android.X']
        .collect { factory.isInstrumentable(data(it)) } == [true, false, false]
    def context = [loadClassData: { it.endsWith('AppCall') ? data('okhttp3.Call') : null }]
    def writer = new ClassWriter(0)
    new ClassReader(new File('target/test-classes/com/example/Fetch.class').bytes)
        .accept(factory.createClassVisitor(context as ClassContext, writer), 0)
    // The rewritten class's constants name only the calls and casts that it makes (\u0016 is the
    // length of a cast's class name).
    def calls = new String(writer.toByteArray())
    assert ['FirebasePerfUrlConnection', 'FirebasePerfOkHttpClient', 'instrument', 'length',
        '\u0016java/net/URLConnection', '(Lokhttp3/Call;)Lokhttp3/Response;']
        .every { calls.contains(it) }
    assert !['()Ljava/io/InputStream;', '()Ljava/lang/Object;', '()Lokhttp3/Response;',
        '(Lokhttp3/Callback;)V'].any { calls.contains(it) }
  }
}
