// Stand-in for the Android Gradle plugin (7.x API): builds CLASSES_DIR for app variants debug and
// release around a ProjectBuilder project. Args: VERSION CLASSES_DIR OUT_DIR [PROPERTY=VALUE...]
import com.android.build.api.AndroidPluginVersion
import com.android.build.api.instrumentation.*
import com.android.build.api.variant.*
import com.google.common.reflect.TypeToken
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.*

def (version, classes, out) = args
def project = ProjectBuilder.builder().build()
args.drop(3)*.split('=', 2).each { project.ext.set(*it) }
def records = [:], factories = [:], variant, selector
// A variant, or its instrumentation, that records what is registered on it.
variant = { name, where = 'variant' ->
  def record = { records[name] = [records[name], "$where $it"].findAll().join(', ') }
  [getName: { name }, getBuildType: { name }, getProductFlavors: { [] },
   getInstrumentation: { variant(name, 'instrumentation') },
   transformClassesWith: { type, scope, p ->
     factories[name] = type
     record("$type.simpleName $scope")
   },
   setAsmFramesComputationMode: record
  ].asType(where == 'variant' ? ApplicationVariant : Instrumentation)
}
selector = [all: { selector }] as VariantSelector
project.extensions.add('androidComponents', [
  getPluginVersion: { new AndroidPluginVersion(*version.tokenize('.')*.toInteger()) },
  selector: { selector },
  onVariants: { s, action -> ['debug', 'release'].each { action.execute(variant(it)) } }
] as AndroidComponentsExtension)
project.pluginManager.apply('com.google.firebase.firebase-perf')

def dir = new File(classes)
def loader = getClass().classLoader
loader.addClasspath(classes)
def data = { String name ->
  try {
    def types = TypeToken.of(Class.forName(name, false, loader)).types
    [getClassName: { name }, getSuperClasses: { types.classes().rawTypes()*.name - name },
     getInterfaces: { types.interfaces().rawTypes()*.name }] as ClassData
  } catch (ClassNotFoundException e) {
    null
  }
}
factories.each { name, type ->
  def factory = project.objects.newInstance(type)
  factory.instrumentationContext.apiVersion.set(Opcodes.ASM9)
  dir.traverse(nameFilter: ~/.*\.class/) {
    def path = dir.relativePath(it)
    def bytes = it.bytes
    if (factory.isInstrumentable(data((path - '.class').replace('/', '.')))) {
      def writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES)
      new ClassReader(bytes).accept(
          factory.createClassVisitor([loadClassData: data] as ClassContext, writer), 0)
      bytes = writer.toByteArray()
    }
    def file = new File(out, "$name/$path")
    file.parentFile.mkdirs()
    file.bytes = bytes
  }
  println "$name: ${records[name]}"
}
records
