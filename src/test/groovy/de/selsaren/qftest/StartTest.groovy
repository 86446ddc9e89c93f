package de.selsaren.qftest

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static de.selsaren.qftest.PluginTest.STAND_IN
import static de.selsaren.qftest.PluginTest.project
import static org.junit.jupiter.api.Assertions.*

class StartTest {
  @TempDir
  File dir

  /** Returns what was written to System.out while the work ran. */
  static String output(Closure work) {
    def out = new ByteArrayOutputStream()
    def previous = System.out
    // Autoflush makes each println reach the buffer before System.out is restored.
    System.out = new PrintStream(out, true)
    try {
      work()
    } finally {
      // Restoring in finally keeps a failing closure from leaving System.out redirected for later
      // tests.
      System.out = previous
    }
    out.toString()
  }

  /** Runs a task's actions as Gradle does, returning what was written to System.out meanwhile. */
  static String run(task) {
    output {
      task.actions.each { it.execute(task) }
      sleep(200) // the output is copied by a thread of its own
    }
  }

  /** The plugin's project, evaluated with the stand-in installation and the given settings. */
  def evaluated(Map settings = [:]) {
    def project = project(dir)
    project.qftest.versionDir = STAND_IN
    settings.each { key, value -> project.qftest[key] = value }
    project.evaluate()
    project
  }

  @Test
  void startQFTestWaitsAndStreamsAndRunsTwice() {
    def project = evaluated()
    def task = project.tasks.startQFTest
    task.fork = false
    task.arguments = ['-version']
    assertEquals("qftest stand-in: -version\n", run(task))
    assertEquals("qftest stand-in: -version\n", run(task))
  }

  @Test
  void forkReturnsWithoutStreamingAndFailuresAreTold() {
    def project = evaluated()
    def task = project.tasks.startQFTest
    // With the default fork setting the task returns without streaming anything, so the buffer
    // stays empty.
    assertEquals('', run(task))
    project.qftest.versionDir = dir.path // no bin/qftest: logged, not thrown
    assertDoesNotThrow({ run(task) } as org.junit.jupiter.api.function.Executable)
    project.qftest.versionDir = null
    // The message checked here sits on the cause of the thrown exception, not on the exception
    // itself.
    assertEquals('Could not locate QF-Test.', assertThrows(Exception, { run(task) }).cause.message)
  }

  @Test
  void customTaskFromBuildScript() {
    new File(dir, 'build.gradle').text = """
      apply plugin: 'java'
      apply plugin: 'de.selsaren.qftest'
      qftest { versionDir = '${STAND_IN}' }
      tasks.register('myQF', StartQFTestTask) { fork = false; arguments = ['-run', 'x.qft'] }
    """
    def project = org.gradle.testfixtures.ProjectBuilder.builder().withProjectDir(dir).build()
    project.evaluate()
    assertEquals("qftest stand-in: -run x.qft\n", run(project.tasks.myQF))
  }

  @Test
  void pluginClassWritesServiceFileAndExtendsClasspath() {
    // pluginClass makes the classes task write a service file naming the class. It also makes
    // startQFTest depend on classes and pass the main output to QF-Test.
    def project = evaluated(pluginClass: 'my.Plugin')
    run(project.tasks.classes)
    def services = new File(project.sourceSets.main.output.resourcesDir, 'META-INF/services/de.selsaren.apps.qftest.shared.QFTestPlugin')
    assertEquals('my.Plugin', services.text)
    def task = project.tasks.startQFTest
    assertTrue(task.dependsOn.contains('classes'))
    task.fork = false
    def classpath = project.sourceSets.main.output.files*.absolutePath.join(File.pathSeparator)
    assertTrue(run(task).contains("QFTEST_CLASSPATH=$classpath\n"))
  }

  @Test
  void devScopesAddQFTestJarsToConfigurations() {
    def project = evaluated(devScopes: 'swt')
    // Each configuration's dependencies are file dependencies, compared by jar file name and in
    // order.
    def names = { String configuration -> project.configurations.getByName(configuration).dependencies.collectMany { it.files.files*.name } }
    assertEquals(['qflib.jar', 'qfshared.jar'], names('implementation'))
    assertEquals(['qftest.jar', 'truezip.jar', 'qflib.jar', 'qfshared.jar'], names('testImplementation'))
  }
}
