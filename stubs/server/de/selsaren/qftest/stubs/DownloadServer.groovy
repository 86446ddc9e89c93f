/*
 * Stand-in for the QF-Test download server (the real one can't be reached here), on 127.0.0.1 and a
 * free port. Under any path it serves VersionInfo.json and QF-Test-<version>.tar.gz, packed from the
 * stand-in installation so that it unpacks to qftest/qftest-<version>/; 404 for another version, 401
 * for wrong credentials when a user is set. Start: mvn -B -q exec:java with this class as main class;
 * arguments: installation folder, version, user name, password.
 */
package de.selsaren.qftest.stubs

import com.sun.net.httpserver.HttpServer

class DownloadServer {
  final String version
  final String suffix
  final File installation
  String username
  String password
  final List<String> requests = []
  final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  DownloadServer(File installation, String version, String suffix = '') {
    this.installation = installation
    this.version = version
    this.suffix = suffix
    server.createContext('/') { exchange ->
      def path = exchange.requestURI.path
      requests << path
      def expected = 'Basic ' + "$username:$password".bytes.encodeBase64()
      byte[] body = null
      int status = 404
      if (username && exchange.requestHeaders.getFirst('Authorization') != expected) {
        status = 401
      } else if (path.endsWith('/VersionInfo.json')) {
        body = """{"version":["$version"],"suffix":["$suffix"]}""".bytes
      } else if (path.endsWith("/QF-Test-${version}${suffix}.tar.gz")) {
        body = pack()
      }
      if (body != null) status = 200
      exchange.sendResponseHeaders(status, body ? body.length : -1)
      if (body) exchange.responseBody.write(body)
      exchange.close()
    }
  }

  String getBaseUrl() {
    "http://127.0.0.1:${server.address.port}/pub/qftest"
  }

  DownloadServer start() {
    server.start()
    this
  }

  void stop() {
    server.stop(0)
  }

  byte[] pack() {
    def archive = File.createTempFile('qftest-stand-in', '.tar.gz')
    def tar = new ProcessBuilder('tar', '-czf', archive.path, '-C', installation.path,
      "--transform=s,^\\.,qftest/qftest-${version}${suffix},", '.').inheritIO().start()
    if (tar.waitFor() != 0) throw new IOException('tar failed')
    def bytes = archive.bytes
    archive.delete()
    bytes
  }

  static void main(String[] args) {
    def server = new DownloadServer(new File(args ? args[0] : 'stubs/qftest'), args.length > 1 ? args[1] : '9.0.0').start()
    if (args.length > 3) {
      server.username = args[2]
      server.password = args[3]
    }
    println "baseUrl = '${server.baseUrl}'"
  }
}
