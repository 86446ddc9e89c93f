/*
 * The example: does Gradle's part for a small build that applies the plugin. It builds the project with
 * ProjectBuilder and evaluates it (downloading the stand-in QF-Test from the stand-in server, or using
 * version = 'local' or a given versionDir), runs the startQFTest task's actions, then runs the Test task's
 * test classes on the JUnit Platform as Gradle's test worker would, printing each suite's result.
 * Arguments: none (download), "local", or a versionDir.
 */
package de.selsaren.qftest

import de.selsaren.qftest.stubs.DownloadServer
import org.gradle.api.tasks.testing.Test
import org.gradle.testfixtures.ProjectBuilder
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.core.LauncherFactory

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClasspathRoots
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request

class Example {

  static void main(String[] args) {
    def dir = File.createTempDir('qftest-example')
    new File(dir, 'suites').mkdirs()
    new File(dir, 'suites/passing.qft').text = '<!-- a passing suite for the QF-Test stand-in -->\n'
    new File(dir, 'suites/failing.qft').text = '<!-- qftest-stub:fail -->\n'
    def server = null
    def settings = "versionDir = '${args ? new File(args[0]).absolutePath : ''}'"
    if (args && args[0] == 'local') {
      settings = "version = 'local'"
    } else if (!args) {
      server = new DownloadServer(new File(PluginTest.STAND_IN), '9.0.0').start()
      settings = "baseUrl = '${server.baseUrl}'"
    }
    new File(dir, 'build.gradle').text = """
      apply plugin: 'java'
      apply plugin: 'de.selsaren.qftest'
      qftest { $settings }
      startQFTest { fork = false; arguments = ['-version'] }
      test { qftest { suites = [file('suites').path] } }
    """
    def project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.evaluate()
    server?.stop()
    println "versionDir: ${project.qftest.versionDir}"

    def start = project.tasks.startQFTest
    start.actions.each { it.execute(start) }
    runTests(project.tasks.test).each { name, status -> println "$name: $status" }
    System.exit(0) // Gradle's services keep threads alive
  }

  /** Runs the test classes of a Test task with its class path and system properties; returns each test's status. */
  static Map<String, String> runTests(Test task) {
    task.systemProperties.each { name, value -> System.setProperty(name, String.valueOf(value)) }
    def loader = new URLClassLoader(task.classpath.files*.toURI()*.toURL() as URL[], Example.classLoader)
    def results = [:]
    def listener = new TestExecutionListener() {
      void executionFinished(TestIdentifier test, TestExecutionResult result) {
        if (test.test) results[test.displayName] = result.status.toString()
      }
    }
    def previous = Thread.currentThread().contextClassLoader
    Thread.currentThread().contextClassLoader = loader
    try {
      LauncherFactory.create().execute(request().selectors(selectClasspathRoots(task.testClassesDirs.files*.toPath() as Set)).build(), listener)
    } finally {
      Thread.currentThread().contextClassLoader = previous
    }
    results
  }
}
