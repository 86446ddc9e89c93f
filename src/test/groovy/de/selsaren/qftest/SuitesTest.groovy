package de.selsaren.qftest

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static de.selsaren.qftest.PluginTest.STAND_IN
import static de.selsaren.qftest.PluginTest.project
import static org.junit.jupiter.api.Assertions.*

class SuitesTest {
  @TempDir
  File dir

  File suite(String path, String text = '<!-- passes -->') {
    def file = new File(dir, path)
    file.parentFile.mkdirs()
    file.text = text
    file
  }

  @Test
  void suitesAsFolderFileGlobAndCaseBecomeSystemProperties() {
    // folder#set expands to every .qft file below folder, sub included, each keeping #set;
    // notes.txt is left out, and the glob takes d.qft but not e.qfs.
    def inFolder = [suite('folder/a.qft'), suite('folder/sub/b.qft')]
    suite('folder/notes.txt')
    def file = suite('file/c.qft')
    def globbed = suite('glob/d.qft')
    suite('glob/e.qfs')
    def project = project(dir)
    project.qftest {
      versionDir = STAND_IN
      license = '/licenses/qftest.license'
      runLogDir = 'logs'
      reportDir = 'reports'
      arguments = ['-dbg']
      options = [OPT: 1]
      variables = [name: 'a b']
    }
    project.tasks.test.qftest {
      suites = ["$dir/folder#set", file.path, "$dir/glob/*.qft", "$file#case"]
      withReportOpen = true
    }
    project.evaluate()
    def task = project.tasks.test
    def properties = task.systemProperties
    // The entries are compared as a set, since only membership is asserted, after splitting on
    // File.pathSeparator.
    assertEquals((inFolder*.path.collect { it + '#set' } + [file.path, globbed.path, "$file#case".toString()]) as Set,
      (properties['qftest.suites'] as String).split(File.pathSeparator) as Set)
    assertEquals(STAND_IN, properties['qftest.versiondir'])
    // license arrives JSON-quoted, unlike runLogDir and reportDir; lists and maps arrive as JSON,
    // and reportDir maps to qftest.withreportindir.
    assertEquals('"/licenses/qftest.license"', properties['qftest.license'])
    assertEquals(['logs', 'reports', '["-dbg"]', '{"OPT":1}', '{"name":"a b"}', true],
      ['runlogdir', 'withreportindir', 'arguments', 'options', 'variables', 'withreportopen'].collect { properties["qftest.$it"] })
    // The helper class is expected under the project's .gradle folder, on both testClassesDirs, so
    // that discovery finds it, and on the classpath.
    def helpers = new File(dir, '.gradle/qftest-helpers/testRunClasspath')
    assertTrue(new File(helpers, 'de/selsaren/qftest/RunQFTestSuites.class').isFile())
    assertTrue(helpers in task.testClassesDirs.files && helpers in task.classpath.files)
  }

  @Test
  void eachSuiteRunsAsOneTestAndAFailingSuiteFails() {
    def passing = suite('suites/passing.qft')
    suite('suites/failing.qft', '<!-- qftest-stub:fail -->')
    def project = project(dir)
    project.qftest {
      versionDir = STAND_IN
      runLogDir = "$dir/logs"
      options = [OPT: 1]
      variables = [name: 'a b']
    }
    // The folder yields passing.qft and failing.qft, and passing#smoke adds a third test named
    // with its case.
    project.tasks.test.qftest.suites = ["$dir/suites", "$passing#smoke"]
    project.evaluate()
    def results = null
    def out = StartTest.output { results = Example.runTests(project.tasks.test) }
    assertEquals(['passing.qft': 'SUCCESSFUL', 'failing.qft': 'FAILED', 'passing.qft#smoke': 'SUCCESSFUL'], results)
    // The echoed command line shows the argument order: -batch, -runlogdir, one -option and
    // -variable per entry, -test for the case, then the suite path.
    assertTrue(out.contains("qftest stand-in: -batch -runlogdir $dir/logs -option OPT=1 -variable name=a b -test smoke $passing\n"), out)
    assertEquals(["$passing: passed".toString()], new File(dir, 'logs/passing.qrz').readLines())
  }
}
