package de.selsaren.qftest

import de.selsaren.qftest.stubs.DownloadServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static de.selsaren.qftest.PluginTest.STAND_IN
import static de.selsaren.qftest.PluginTest.project
import static org.junit.jupiter.api.Assertions.*

class LookupTest {
  @TempDir
  File dir

  // JUnit Jupiter creates one instance per test method by default, so each test gets a fresh
  // server and a fresh request list.
  DownloadServer server = new DownloadServer(new File(STAND_IN), '9.0.0').start()

  @AfterEach
  void stop() {
    server.stop()
  }

  /** Evaluates a project in dir/name with the given qftest settings; returns its versionDir. */
  String evaluate(String name, Map settings) {
    def project = project(new File(dir, name))
    // The settings go onto the extension before evaluate(), so they are in place when evaluation
    // fills in versionDir.
    settings.each { key, value -> project.qftest[key] = value }
    project.evaluate()
    project.qftest.versionDir
  }

  /** Evaluates as above, expecting it to fail; returns the plugin's own exception. */
  Throwable failure(String name, Map settings) {
    def failure = assertThrows(Exception, { evaluate(name, settings) })
    // Following cause down to the innermost exception skips Gradle's wrappers and reaches the
    // exception the plugin threw.
    while (failure.cause) failure = failure.cause
    failure
  }

  @Test
  void localLookupPicksTheNewestInstallation() {
    def home = new File(dir, 'home')
    def previous = System.getProperty('user.home')
    // Pointing user.home at the temp folder limits the lookup to the folders made here; the
    // finally block restores the real home for later tests.
    System.setProperty('user.home', home.path)
    try {
      assertEquals('No local QF-Test found', failure('none', [version: 'local']).message.readLines()[0])
      // Of these folders and the qftest-10.0.0-r2 made next, the test expects r2 to be chosen over
      // 10.0.0, 10.0.0-beta-r3 and 9.0.0; qftest-notes carries no version.
      ['qftest-9.0.0', 'qftest-10.0.0', 'qftest-10.0.0-beta-r3', 'qftest-notes'].each { new File(home, "qftest/$it").mkdirs() }
      def newest = new File(home, 'qftest/qftest-10.0.0-r2')
      newest.parentFile.mkdirs()
      java.nio.file.Files.createSymbolicLink(newest.toPath(), new File(STAND_IN).toPath())
      assertEquals(newest.path, evaluate('local', [version: 'installed']))
    } finally {
      System.setProperty('user.home', previous)
    }
  }

  @Test
  void macVersionIsTheStringAfterItsKey() {
    def plist = new File(dir, 'Info.plist')
    plist.text = '<plist><dict><key>LSUIElement</key><true/><key>CFBundleName</key><string>QF-Test</string>' +
      '<key>CFBundleVersion</key><string>9.0.2</string></dict></plist>'
    assertEquals('9.0.2', QFTestGradlePlugin.extractVersionFromPlist(plist))
  }

  @Test
  void downloadUnpacksOnceWithBasicAuth() {
    server.username = 'user'
    server.password = 'secret'
    def settings = [baseUrl: server.baseUrl, httpUsername: 'user', httpPassword: 'secret']
    def versionDir = evaluate('a', settings)
    assertEquals(new File(dir, 'a/.gradle/qftest/qftest-9.0.0').path, versionDir)
    assertTrue(new File(versionDir, 'bin/qftest').canExecute())
    // The first evaluation asks VersionInfo.json for the version, then fetches that archive.
    assertEquals(['/pub/qftest/VersionInfo.json', '/pub/qftest/QF-Test-9.0.0.tar.gz'], server.requests)
    server.requests.clear()
    // Once the version is given and already unpacked, nothing is requested.
    assertEquals(versionDir, evaluate('a', settings + [version: '9.0.0']))
    assertEquals([], server.requests)
    // The wrong password makes the server answer 401, and no cache folder is left behind for b.
    def wrong = failure('b', settings + [httpPassword: 'wrong'])
    assertTrue(wrong.message.contains('401'), wrong.message)
    assertFalse(new File(dir, 'b/.gradle/qftest').exists())
    // The server answers 404 for any version but 9.0.0.
    assertTrue(failure('c', settings + [version: '8.0.0']) instanceof FileNotFoundException)
  }

  @Test
  void buildChangesTheUrlOnlyUnderQftest() {
    // The expected requests show that build inserts dev/1234 in place of qftest in the URL path,
    // while a base URL without /qftest ignores build.
    evaluate('dev', [baseUrl: server.baseUrl, version: '9.0.0', build: '1234'])
    def other = server.baseUrl.replace('/qftest', '/dist')
    evaluate('dist', [baseUrl: other, version: '9.0.0', build: '1234'])
    assertEquals(['/pub/dev/1234/QF-Test-9.0.0.tar.gz', '/pub/dist/QF-Test-9.0.0.tar.gz'], server.requests)
  }
}
