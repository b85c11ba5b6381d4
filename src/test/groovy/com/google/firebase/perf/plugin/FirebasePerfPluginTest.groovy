package com.google.firebase.perf.plugin

import static groovy.test.GroovyAssert.shouldFail

import org.junit.Test

/** The plugin's jobs, built through the stand-in for the Android Gradle plugin. */
class FirebasePerfPluginTest {

  static final PROPERTY = 'firebasePerformanceInstrumentationEnabled'

  static build(String... args) {
    new GroovyShell().run(new File('stubs/android-build.groovy'),
        [args[0], 'target/test-classes', 'target/app', *args.drop(1)])
  }

  static registrations(where) {
    def each =
        "$where FirebasePerfClassVisitorFactory ALL, $where COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES"
    [debug: each, release: each]
  }

  @Test
  void registersOnInstrumentationFrom72AndOnVariantsBefore() {
    assert build('7.4') == registrations('instrumentation')
    assert build('7.1') == registrations('variant')
  }

  @Test
  void failsToRegisterWithoutThe42Api() {
    assert shouldFail(org.gradle.api.GradleException) {
      FirebasePerfClassVisitorFactory.registerForProjectWithDeprecatedVariantApi(null, null)
    }.message.contains('AGP version 4.2.*: ')
  }

  @Test
  void propertyTurnsInstrumentationOffOrFails() {
    assert build('7.4', "$PROPERTY=FALSE") == [:]
    assert shouldFail { build('7.4', "$PROPERTY=maybe") }
        .cause.message == "$PROPERTY must be true or false, not maybe"
  }

  @Test
  void rewritesNetworkCallsOfAppClassesOnly() {
    build('7.4')
    def built = { new File("target/$it/${getClass().name.replace('.', '/')}.class").bytes }
    assert built('app/debug') == built('test-classes')
    def calls = new String(new File('target/app/debug/com/example/Fetch.class').bytes)
    assert ['FirebasePerfUrlConnection', 'FirebasePerfOkHttpClient', 'instrument', 'length',
        '\u0016java/net/URLConnection', '(Lokhttp3/Call;)Lokhttp3/Response;']
        .every { calls.contains(it) }
    assert !['()Ljava/io/InputStream;', '()Ljava/lang/Object;', '()Lokhttp3/Response;',
        '(Lokhttp3/Callback;)V'].any { calls.contains(it) }
  }
}
