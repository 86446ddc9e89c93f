package de.selsaren.qftest

import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test as JTest
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class PluginTest {
  // This is resolved against the working directory, so the tests must run from the folder that
  // holds stubs/qftest.
  static final String STAND_IN = new File('stubs/qftest').absolutePath

  @TempDir
  File dir

  /** A project with the java plugin and this plugin applied by id, as a build script applies them. */
  static Project project(File dir) {
    def project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply('java')
    project.pluginManager.apply('de.selsaren.qftest')
    project
  }

  @JTest
  void applyingByIdAddsExtensionsAndTask() {
    def project = project(dir)
    project.qftest.versionDir = STAND_IN
    project.evaluate()
    QFTestGradleExtension extension = project.extensions.getByName('qftest')
    assertTrue(new File(extension.cacheDir).isDirectory())
    // cacheDir defaults to the project's .gradle folder, and evaluation creates it.
    assertEquals(new File(dir, '.gradle').absolutePath, extension.cacheDir)
    project.tasks.withType(Test).each { assertNotNull(it.extensions.findByType(QFTestTaskExtension)) }
    assertNotNull(project.tasks.test.extensions.findByName('qftest'))
    // The extra property lets build scripts name the task type without an import, as StartTest's
    // customTaskFromBuildScript does.
    assertSame(StartQFTestTask, project.extensions.extraProperties.get('StartQFTestTask'))
    assertTrue(project.tasks.getByName('startQFTest') instanceof StartQFTestTask)
  }
}
