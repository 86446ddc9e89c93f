/*
 * Makes QF-Test suites runnable through Gradle's Test tasks. apply registers a project extension,
 * a qftest extension for each Test task and the startQFTest task, then defers all wiring to
 * afterEvaluate so the build script's settings are visible. There, the installation directory is
 * taken from versionDir, searched for locally or downloaded into the cache dir. Its jars are added
 * to the implementation and testImplementation configurations. Every Test task with suites gets
 * the expanded .qft file list, a runner class extracted from the plugin's own jar, and the
 * extension values as system properties.
 */
package de.selsaren.qftest

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.testing.Test
import org.slf4j.LoggerFactory

/**
 * Its only instance field is testClassFileCollection; the static lookup helpers and downloadQFTest
 * report their result by setting versionDir on the extension they receive.
 */
public class QFTestGradlePlugin implements Plugin<Project> {

  static logger = LoggerFactory.getLogger("qftest-plugin")

  /**
   * Entry name of the runner class inside the plugin jar, without the ".shadow" suffix it carries
   * there; extractShadowFileFromZip appends that suffix when searching and drops it when writing,
   * so the class keeps its package path.
   */
  public static final String RUN_TESTSUITE_CLASS = "de/selsaren/qftest/RunQFTestSuites.class"
  /**
   * Directory below cacheDir into which the runner class is extracted; it acts as a class root, so
   * the class ends up at .../testRunClasspath/de/selsaren/qftest/RunQFTestSuites.class.
   */
  public static final String RUN_TESTSUITE_CLASSPATH = "qftest-helpers/testRunClasspath"

  /**
   * Filled by getTestClassFileCollection on first use and returned on later calls, so the
   * extraction runs once per plugin instance however many Test tasks need it.
   */
  def testClassFileCollection 

  /**
   * Returns the absolute path of the jar or directory the class was loaded from, or null after
   * printing the stack trace when any step fails, e.g. for a class without a code source.
   */
  static String getFilenameOfClass(Class<?> theClass) {
    try {
      String uri=theClass.getProtectionDomain().getCodeSource().getLocation().toURI().toString()
      // four slashes keep enough leading slashes for the File constructor, also for UNC paths
      uri = uri.replaceFirst("^file://", "file:////")

      return new File(new URI(uri)).getAbsolutePath()
    } catch(Exception e) {
      e.printStackTrace()
    }
    return null
  }

  /**
   * Copies only entries named exactly targetFileName + ".shadow" to destinationDir/targetFileName,
   * overwriting an existing file; when no entry matches, nothing is written and no error is
   * raised.
   */
  public static void extractShadowFileFromZip(String zipFilePath, String targetFileName, String destinationDir) {

    ZipFile zipFile = new ZipFile(zipFilePath)
    zipFile.entries().each { entry ->
      if (entry.name == targetFileName + ".shadow") {
        Path destinationPath = Paths.get(destinationDir, targetFileName)
        destinationPath.toFile().getParentFile().mkdirs() // create the required parent directories
        Files.copy(zipFile.getInputStream(entry), destinationPath, StandardCopyOption.REPLACE_EXISTING)
      }
    }
    zipFile.close()
  }  

  /**
   * Builds a FileCollection holding the extracted runner class root under extension.cacheDir,
   * extracting it from the jar that holds this plugin class on the first call.
   */
  FileCollection getTestClassFileCollection(Project project) {
    if (testClassFileCollection)
      return testClassFileCollection

    def extension = project.extensions.getByType(QFTestGradleExtension)
    
    def zipFilePath = QFTestGradlePlugin.getFilenameOfClass(QFTestGradlePlugin)
    logger.debug("extensionSource: " + zipFilePath)

    def destinationDir = new File(extension.cacheDir, RUN_TESTSUITE_CLASSPATH).absolutePath
    extractShadowFileFromZip(zipFilePath, RUN_TESTSUITE_CLASS, destinationDir)
    testClassFileCollection = project.files(destinationDir) 
    return testClassFileCollection
  }

  /**
   * Turns the suites setting into concrete .qft paths. Everything from the last "#" of an entry is
   * cut off, the rest is expanded, and the cut part is appended again to every file found.
   * Example: "suites\login#Case1" splits into "suites/login" and "#Case1", and a directory
   * suites/login holding a.qft yields "suites/login/a.qft#Case1". Null or empty entries give null
   * and are dropped by the final findAll.
   */
  public static List<String> findSuites(suites, project) {
    return suites
      .collect { path ->
        if(!path)
          return null
        def hashIndex = path.lastIndexOf("#")
        def suffix = ""
        if(hashIndex > -1) {
          suffix = path.substring(hashIndex)
          path = path.substring(0, hashIndex)
        }
        // Collapses each run of slashes and backslashes into one "/", so "a\b//c" becomes "a/b/c"
        // and separatePathAndPattern can split on "/".
        path = path.replaceAll(/[\\\/]+/, "/")
        // findQftFiles returns a list per entry, which flatten merges into one list.
        findQftFiles(path, suffix, project)
      }
      .flatten()
      .findAll {it != null}
  }

  /**
   * An existing directory yields its .qft files at every depth, an existing file yields itself
   * whatever its extension, and a path that does not exist is treated as a glob below the base
   * directory found by separatePathAndPattern. Existence is checked through File, so relative
   * paths resolve against the JVM's working directory. The suffix is appended to every result.
   */
  public static List<String> findQftFiles(inputPath, suffix, project) {
    // determine whether the suite path is a directory, a single file or a glob pattern
    def fileOrDir = new File(inputPath)
    if (fileOrDir.exists()) {
      // if suite path is a directory, recursively search for all .qft files
      if (fileOrDir.isDirectory()) {
        // Only direct children ending in ".qft" are taken here, in listFiles order.
        def qftFiles = fileOrDir.listFiles({ File file -> file.name.endsWith(".qft") } as FileFilter).collect{it.toString()+suffix}
        // Results of deeper directory levels are appended after this level's files.
        fileOrDir.eachDir { subDir ->
          qftFiles += findQftFiles(subDir.absolutePath, suffix, project)
        }
        // the sub folders' paths come with the suffix already
        return qftFiles
      } else {
        // for a single qft file, we can simply add its path to the list
        return [inputPath+suffix]
      }
    } else {
      // path with glob pattern was specified
      def pathAndPattern = separatePathAndPattern(inputPath)
      def fileTree = project.fileTree(dir: new File(pathAndPattern[0]).absolutePath, include: pathAndPattern[1])
      return fileTree.files.collect { it.toString()+suffix }
    }
  }

  public static separatePathAndPattern(String inputString) {
    def pattern = /^([^*?{}\[\]!+@]+\/)?(.+)?$/
    def matcher = (inputString =~ pattern)
    if (matcher.matches()) {
      String path = matcher[0][1] ?: "./"
      String globPattern = matcher[0][2]
      logger.debug("current inputString: $inputString")
      logger.debug("pathPart: $path")
      logger.debug("globPart: $globPattern")
      return [path, globPattern]
    } else {
      logger.error("The path ${inputString} could not be found") 
      return null
    }
  }

  /**
   * Registers the extensions and the startQFTest task at once and defers the rest to
   * afterEvaluate, when versionDir, suites and the other settings from the build script are known.
   */
  void apply(Project project) {
    def extension = QFTestGradleExtension.create(project)

    // configureEach also reaches Test tasks created later, so each Test task of this project gets
    // its own qftest extension.
    project.tasks.withType(Test).configureEach { task ->
      task.extensions.create("qftest", QFTestTaskExtension)
    }
    
    // Publishing the class as an extra property lets build scripts refer to StartQFTestTask
    // without an import.
    project.extensions.extraProperties.set('StartQFTestTask', StartQFTestTask)
    project.tasks.register("startQFTest", StartQFTestTask)

    //add a listener that configures the project after all gradle-files were evaluated
    project.afterEvaluate {
      logger.debug("VersionDir: " + extension.versionDir)
      logger.debug("RunLogDir: " + extension.runLogDir)
      logger.debug("ReportDir: " + extension.reportDir)
      logger.debug("Version: " + extension.version)

      // An explicit versionDir skips the lookup. Otherwise "local" or "installed" search the
      // machine and fail if nothing is found, while any other version, including none or "latest",
      // is downloaded into the cache dir unless already there.
      if(!extension.versionDir) {
        logger.info("No versionDir specified")
        if (extension.version == "local" || extension.version == "installed")
          locateQFTest(extension)
        else
          downloadQFTest(extension)
      }

      // Add implementation jars and enable plugin lookup if a plugin class has been specified
      def pluginClass = extension.pluginClass
      def devScopes = QFTestGradleExtension.asList(extension.devScopes)
      // The null-safe checks make an unset pluginClass or devScopes count as not configured.
      if(pluginClass?.length() > 0 || devScopes?.size() > 0) {

        // hasProperty guards projects without an implementation configuration, where these jars
        // are not added.
        if (project.configurations.hasProperty("implementation")) {
          // devScopes is passed to resolveLibs, and the files it returns are compiled against as
          // ordinary implementation dependencies.
          def resolvedLibs = extension.resolveLibs(devScopes)
          logger.info("QF-Test implementation Jars: " + resolvedLibs)
          project.configurations.implementation.dependencies.add(
            project.dependencies.add("implementation", 
              project.files(resolvedLibs)))
        }

        // Add META-INF/services/... file if a QFTestPlugin Class was specified
        if (pluginClass?.length() > 0) {
          // Only this project's classes tasks are taken, since false excludes subprojects. The
          // file is written in doLast, after compilation and resource processing, so it sits in
          // the main resources output next to the compiled classes.
          def classesTasks = project.getTasksByName('classes', false)
          classesTasks.each { task ->
            task.doLast {
              def resourcesDir = project.sourceSets.main.output.resourcesDir
              def servicesDir = new File(resourcesDir, "META-INF/services")
              // If the directory can be neither found nor created, the service file is skipped
              // without an error.
              if (servicesDir.isDirectory() || servicesDir.mkdirs()) {
                // The file follows the java.util.ServiceLoader layout: its name is the service
                // interface, its content the implementing class name.
                def serviceFile = new File(servicesDir, "de.selsaren.apps.qftest.shared.QFTestPlugin")
                serviceFile.text = pluginClass
                logger.debug("Created service file: " + serviceFile)
              }
            }
          }
        }
      }

      // Add imports for QF-Test Test
      if (project.configurations.hasProperty("testImplementation")) {
        // Test code always compiles against the jars of the "qftest" and "truezip" scopes,
        // independent of pluginClass and devScopes.
        def resolvedLibs = extension.resolveLibs(["qftest", "truezip"])
        logger.info("QF-Test testImplementation jars: " + resolvedLibs)
        project.configurations.testImplementation.dependencies.add(
          project.dependencies.add("testImplementation", 
            project.files(resolvedLibs)))
      }

      // iterate over all tasks of the project (and its subprojects)
      def allTasks = project.getAllTasks(true)
      // getAllTasks(true) maps this project and each subproject to its tasks, so subproject Test
      // tasks are configured here too, with this project's extension values.
      allTasks.values().each { projectTasks ->
        projectTasks.each { task ->
          if (task instanceof StartQFTestTask) {
            // depend on the classes task
            if(pluginClass?.length() > 0 || devScopes?.size() > 0) {
              // dependsOn makes the compiled classes and the service file written above exist
              // before this task runs.
              task.dependsOn('classes')
            }
          } else if(task instanceof Test) {
            def qfTestExtension = null
            try { 
              // A subproject's Test tasks only have the extension if the plugin is applied there
              // too; getByType throws otherwise.
              qfTestExtension = task.extensions.getByType(QFTestTaskExtension)
            } catch (Exception e) {
              logger.warn("QFTestTaskExtension not found in task ${task.project.path}:${task.name}")
              // return leaves only this task's closure, so the iteration continues with the next
              // task.
              return
            }

            // configure the Test task
            task.systemProperty("qftest.versiondir",extension.versionDir)

            logger.debug("withReportOpen: " + qfTestExtension.withReportOpen)

            // determine which suites to run (if any)
            qfTestExtension.suites = QFTestGradleExtension.asList(qfTestExtension.suites)
            def suites = qfTestExtension.suites
            if (suites) {
              logger.debug("inputSuites: " + suites)
              suites = findSuites(suites, project)
              logger.debug("runningSuites: " + suites)
              // With no matching files the task gets neither the runner class nor qftest.suites;
              // only the warning is logged.
              if (suites.isEmpty()) {
                logger.warn("No suites found for definition: " + qfTestExtension.suites)
              } else {
                // make the test task aware of the classes in the qftest shadow jar
                def testClassFileCollection = getTestClassFileCollection(project)

                // Adding the extracted root to testClassesDirs lets Gradle's test detection find
                // and run the runner class; adding it to classpath lets the test JVM load it.
                task.testClassesDirs = task.testClassesDirs + testClassFileCollection
                task.classpath = task.classpath + testClassFileCollection
                logger.debug(task.name + " testClassesDirs: " + task.testClassesDirs.getFiles())
                logger.debug(task.name + " classpath: " + task.classpath.getFiles())

                // File.pathSeparator joins the list, ";" on Windows and ":" elsewhere, e.g.
                // "a.qft:b.qft#Case1".
                task.systemProperty("qftest.suites", suites.join(File.pathSeparator))

                qfTestExtension.suites = suites
                // never treat the outputs as up-to-date, so the tests are re-run even without source changes
                task.getOutputs().upToDateWhen( { false } )
              }
            }
            // Only a truthy withReportOpen becomes a system property; false or null leaves it
            // unset.
            if (qfTestExtension.withReportOpen) {
              task.systemProperty("qftest.withreportopen", qfTestExtension.withReportOpen)
            }

            // configure the TestTask with the systemProperties specified in the extension
            if(extension.license) task.systemProperty("qftest.license", wrapForSystemProperty(extension.license))
            // runLogDir and reportDir are passed as plain strings, the other values as JSON
            // through wrapForSystemProperty; each is set only when truthy, so an empty string or
            // false is not passed.
            if(extension.runLogDir) task.systemProperty("qftest.runlogdir", extension.runLogDir)
            if(extension.reportDir) task.systemProperty("qftest.withreportindir", extension.reportDir)
            if(extension.arguments) task.systemProperty("qftest.arguments", wrapForSystemProperty(extension.arguments))
            if(extension.options)   task.systemProperty("qftest.options", wrapForSystemProperty(extension.options))
            if(extension.variables) task.systemProperty("qftest.variables", wrapForSystemProperty(extension.variables))
            if(extension.keepRunLogs) task.systemProperty("qftest.keeprunlogs", wrapForSystemProperty(extension.keepRunLogs))
            if(extension.reportArgs) task.systemProperty("qftest.reportargs", wrapForSystemProperty(extension.reportArgs))
            logger.debug("Extra Test System-Properties:" + task.systemProperties)  
          }
        }
      }     
    } // closure in afterEvalutate
  } // method apply 

  /**
   * Encodes a value as JSON. On Windows the text is escaped further: quotes become \", each space
   * becomes " " and the whole is enclosed in quotes. Example: ["a b"] becomes "[\"a" "b\"]";
   * elsewhere the JSON text ["a b"] is returned unchanged.
   */
  private String wrapForSystemProperty(value) {
    def wrapped = JsonOutput.toJson(value)
    if (Os.isFamily(Os.FAMILY_WINDOWS)) {
      logger.debug("@@@ wrapForSystemProperty = " + wrapped)
      // '\\\\"' is a regex replacement string and yields a literal \" in place of each quote.
      wrapped = wrapped.replaceAll('"','\\\\"')
      wrapped = wrapped.replaceAll(' ','" "')
      wrapped = '"' + wrapped + '"'
      logger.debug("@@@ wrapForSystemPropertyWrapped = " + wrapped)
      return wrapped
    } else {
      return wrapped
    }
  }

  /**
   * Runs the Windows or macOS lookup for the running system, then the home-directory lookup
   * whenever versionDir is still empty, on Windows and macOS too. Throws when all lookups leave
   * versionDir unset.
   */
  public static locateQFTest(QFTestGradleExtension extension) {
    logger.debug("checking local files")
    if (Os.isFamily(Os.FAMILY_WINDOWS))
      locateQFTestOnWindows(extension)
    else if (Os.isFamily(Os.FAMILY_MAC))
      locateQFTestOnMacOs(extension)
    if (!extension.versionDir)
      locateQFTestOnLinux(extension)
    if (!extension.versionDir) {
      logger.error("No local QF-Test found")
      logger.error("Please set the configuration parameter \"versionDir\" explicitly.")
      throw new Exception("No local QF-Test found\n" +
        " Please set the configuration parameter \"versionDir\" explicitly.")
    }
  }

  /**
   * Collects every "qftest-*" entry under <dir>/QFS/QF-Test for the program-files directories
   * named by the environment and lets locateLatestQFTestDir pick one.
   */
  private static void locateQFTestOnWindows(QFTestGradleExtension extension) {

    // The HashSet drops duplicates, e.g. when ProgramFiles and ProgramW6432 name the same
    // directory, so it is not scanned twice.
    def filePaths = new HashSet([
      System.getenv("ProgramFiles"),
      System.getenv("ProgramW6432"),
      System.getenv("ProgramFiles(X86)")
    ])
    def qfTestPaths = new ArrayList()
    for (filePath in filePaths) {
      logger.debug("Searching for QF-Test in filePath: $filePath")
      def rootDir = new File($/$filePath/QFS/QF-Test/$)
      logger.debug("rootDir: $rootDir.absolutePath")
      addQFTestsFromDirToPaths(rootDir, qfTestPaths)
    }
    locateLatestQFTestDir(qfTestPaths, extension)
  }

  /**
   * Appends the absolute path of each entry of rootDir whose name starts with "qftest-", files as
   * well as directories; a missing rootDir adds nothing.
   */
  private static void addQFTestsFromDirToPaths(File rootDir, qfTestPaths) {
    def filePrefix = "qftest-"
    if (rootDir.exists()) {
      logger.debug("rootDir exists")
      def dir = new File(rootDir.absolutePath)
      logger.debug("dir: " + dir)
      def matchingFiles = dir.listFiles(
        { filedir, name -> 
          name.startsWith(filePrefix)
        } as FilenameFilter)
      logger.debug("matchingFiles: " + matchingFiles)
      if (matchingFiles.length > 0) {
        logger.debug("Found matching files in directory ${rootDir}:")
        matchingFiles.each { file -> qfTestPaths.add(file.absolutePath)}
      } else {
        logger.debug("No files found with prefix ${filePrefix} in directory ${rootDir}")
      }
    }
  }

  /**
   * Sets versionDir to the newest entry; leaves it unchanged when the list is empty or no last
   * path segment has the qftest-<major>.<minor>.<patch> form.
   */
  public static void locateLatestQFTestDir(ArrayList<String> qfTestPaths, QFTestGradleExtension extension) {
    if (qfTestPaths.size() > 0) {
      // qftest-<major>.<minor>.<patch>, an optional suffix and an optional -r<release number>
      // (a suffix is never the -r<release number> alone)
      def pattern = ~/qftest-(\d+\.\d+\.\d+)(-(?!r\d+$).+?)?(?:-r(\d+))?$/
      // Exclude elements without version
      def qfTestPathsWithVersion = qfTestPaths.findAll { path ->
        def pathArr = path.tokenize('/\\')
        // tokenize on both separators takes the last segment of Windows and Unix paths alike.
        // Matches include "qftest-6.0.4", "qftest-7.1.2-beta" and "qftest-7.1.2-pro-r3" (suffix
        // "-pro", release 3); the lookahead keeps "-r3" from being read as a suffix.
        def lastPart = pathArr[-1]
        lastPart ==~ pattern
      }
      if (qfTestPathsWithVersion.isEmpty()) {
        return
      }

      // Prepare the list of apps along with their version and priority
      def appsWithVersions = qfTestPathsWithVersion.collect { path ->
        def pathArr = path.tokenize('/\\')
        def lastPart = pathArr[-1]
        def matcher = pattern.matcher(lastPart)
        if (matcher.matches()) {
          def versionString = matcher.group(1)
          def versionList = versionString.tokenize('.').collect { it.toInteger() }
          def suffix = matcher.group(2)
          // A missing suffix or "-pro" ranks 1, any other suffix 0; this only decides between
          // entries with equal major.minor.patch.
          def suffixPriority = (suffix == null || suffix == "-pro") ? 1 : 0
          def releaseString = matcher.group(3)
          def releaseNum = releaseString != null ? releaseString.toInteger() : 0
          // The release becomes a fourth element, 0 when absent, so every versionList has four
          // numbers: qftest-7.1.2-pro-r3 gives [7, 1, 2, 3].
          versionList << releaseNum
          return [path: path, versionString: versionString, versionList: versionList, suffix: suffix, suffixPriority: suffixPriority]
        }
        return null
      }.findAll { it != null }

      // Sort the apps by version (descending) and then by suffix priority (descending)
      def sortedApps = appsWithVersions.sort { a, b ->
        int maxLength = Math.max(a.versionList.size(), b.versionList.size())
        // Major, minor and patch are compared first, highest first. The release element is
        // compared only when both suffixes are equal; otherwise suffix priority decides. Example:
        // qftest-7.0.0-beta-r5 against qftest-7.0.0 stops before the release and the plain one
        // wins by priority, while qftest-7.0.0-r2 beats qftest-7.0.0 by release.
        for (int i = 0; i < maxLength; i++) {
          if (i > 2 && a.suffix != b.suffix) {
            break
          }
          int verA = i < a.versionList.size() ? a.versionList[i] : 0
          int verB = i < b.versionList.size() ? b.versionList[i] : 0
          if (verA != verB) {
            return verB <=> verA // Descending order
          }
        }
        b.suffixPriority <=> a.suffixPriority // Descending order for suffix priority
      }

      // The first element in the sorted list is the latest app
      def latestApp = sortedApps.first()
      extension.versionDir = latestApp.path
      logger.debug("New local VersionDir: " + extension.versionDir)
    }
  }

  /**
   * Looks in /Applications and ~/Applications for directories whose names contain "QF-Test" and
   * end in ".app", reads each bundle's version from Info.plist and uses the first ranked bundle
   * that contains Contents/Resources/qftest/qftest-current. If none does, versionDir stays unset
   * and locateQFTest falls back to the home-directory lookup.
   */
  private static void locateQFTestOnMacOs(QFTestGradleExtension extension) {
    def searchDirs = [
      "/Applications",
      "${System.getProperty('user.home')}/Applications"
    ]

    def candidates = []
    searchDirs.each { dirPath ->
      def dir = new File(dirPath)
      if (dir.exists() && dir.isDirectory()) {
        dir.listFiles().each { file ->
          if (file.isDirectory() && file.name.contains("QF-Test") && file.name.endsWith(".app")) {
            // "QF-Test.app" and "QF-Test Pro.app" rank above any other name, even one with a
            // higher version.
            def preferred = (file.name == "QF-Test.app" || file.name == "QF-Test Pro.app") ? 1 : 0
            // First, try to get the version from Info.plist regardless of the app name.
            def plistFile = new File(file, "Contents/Info.plist")
            // Bundles without Info.plist are skipped. A plist that cannot be read or has no
            // version yields "0.0.0", which is non-empty, so such bundles stay candidates with the
            // lowest version.
            if (plistFile.exists()) {
              def versionStr = extractVersionFromPlist(plistFile)
              if (versionStr) {
                candidates << [path: file.absolutePath, version: versionStr, versionList: parseVersion(versionStr), appName: file.name, preferred: preferred]
              }
            }
          }
        }
      }
    }

    // preferred apps first, then the newest version first
    candidates.sort { a, b ->
      if (a.preferred != b.preferred) {
        return b.preferred <=> a.preferred
      } else {
        // Equal preference falls back to version order, highest first, e.g. [7, 1, 0] before [6,
        // 5, 2].
        return compareVersions(a.versionList, b.versionList)
      }
    }

    // find stops at the first candidate whose installation directory exists; later candidates are
    // not checked.
    candidates.find { candidate ->
      def qfTestPath = new File(candidate.path, "Contents/Resources/qftest/qftest-current/")
      if (qfTestPath.exists()) {
        extension.versionDir = qfTestPath.absolutePath
        logger.debug("New local VersionDir: ${extension.versionDir}")
        return true
      }
      return false
    }
  }

  private static parseVersion(String versionStr) {
    versionStr.tokenize('.').collect { it.toInteger() }
  }

  // Descending order; missing parts count as 0
  private static compareVersions(List<Integer> v1, List<Integer> v2) {
    // Example: [7, 1] and [7, 1, 0] compare equal; [7, 2] against [7, 10] returns 1, so 7.10 sorts
    // first.
    int maxLength = Math.max(v1.size(), v2.size())
    for (int i = 0; i < maxLength; i++) {
      int num1 = i < v1.size() ? v1[i] : 0
      int num2 = i < v2.size() ? v2[i] : 0
      if (num1 != num2) {
        return num2 <=> num1 // Descending order
      }
    }
    return 0
  }

  /**
   * Reads the CFBundleVersion value from the plist's top-level dict; any exception is printed and,
   * like a missing key, leads to "0.0.0".
   */
  private static extractVersionFromPlist(File plistFile) {
    try {
      def parser = new XmlSlurper(false, false)
      // Deactivate accessing the schema-file for the DTD
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      // disallow-doctype-decl is switched off so plists that start with a DOCTYPE line still
      // parse, while the feature above keeps the DTD from being loaded.
      parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false)
      // Do not resolve external entities
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      def xml = parser.parse(plistFile)
      // Find the key that contains version info
      def dict = xml.dict
      // '*' lists the dict's direct children in document order; nested dicts are not searched.
      def entries = dict.'*'
      for (int i = 0; i < entries.size(); i++) {
        if (entries[i].name() == "key" && entries[i].text() == "CFBundleVersion") {
          // The matching <string> is the element right after its <key>
          def versionValue = entries[i + 1]
          // After the last key, entries[i + 1] is an empty result, which is falsy, so the loop
          // just continues.
          if (versionValue) {
            return versionValue.text()
          }
        }
      }
    } catch (Exception e) {
      println("Error parsing ${plistFile}: ${e.message}")
    }
    // Default version if not found
    return "0.0.0"
  }

  /**
   * Scans ~/qftest for "qftest-*" entries; locateQFTest also runs this on Windows and macOS when
   * their own lookups find nothing.
   */
  private static void locateQFTestOnLinux(QFTestGradleExtension extension) {
    def rootPath = System.getProperty("user.home") + "/qftest"
    def rootDir = new File(rootPath)
    logger.debug("rootDir: ${rootDir.absolutePath}")
    def qfTestPaths = new ArrayList()
    addQFTestsFromDirToPaths(rootDir, qfTestPaths)
    locateLatestQFTestDir(qfTestPaths, extension)
  }

  // Downloads and extracts the requested QF-Test version unless it is already in the cache dir
  public static downloadQFTest(QFTestGradleExtension extension) {
    // versionDir is set to the expected directory whether or not a download took place. Example
    // for version 6.0.4: <cacheDir>/qftest/qftest-6.0.4 on Linux or Windows,
    // <cacheDir>/QF-Test-6.0.4.app/Contents/Resources/qftest/qftest-current on macOS.
    logger.info("Settings for download:"
      + " CacheDir: " + extension.cacheDir
      + " Version: " + extension.version)

    // With no version or "latest", VersionInfo.json from the base URL decides: the first entry of
    // its version array joined with the first entry of its suffix array, e.g. "8.0.1" and "" give
    // "8.0.1". A failure is logged with hints and rethrown.
    if (!extension.version || extension.version == "latest") {
      //Fetch version info from server
      String versionUrl = getBaseUrl(extension) + "/VersionInfo.json"
      logger.info("Getting version information from: "+versionUrl)
      try {
        def json = new JsonSlurper().parse(getHttpInputStream(new URL(versionUrl),extension))
        extension.version = json.version.get(0) + json.suffix.get(0)
      } catch(Exception ex) {
        logger.error("Cant get latest Version: $ex")
        logger.error("1. check the internet connection")
        logger.error("2. try to set a specific version like: 'version = 6.0.4'")
        throw ex
      }
      logger.info("Current Version: ${extension.version}")
    }

    File versionDirFile = new File(extension.cacheDir, "qftest/qftest-${extension.version}")
    if (Os.isFamily(Os.FAMILY_MAC)) {
      versionDirFile = new File(extension.cacheDir, "QF-Test-${extension.version}.app/Contents/Resources/qftest/qftest-current")
    }
    logger.debug("VersionDirFile already exists: " + versionDirFile.parentFile.exists())
    logger.debug("VersionDirFile: " + versionDirFile)
    if (!versionDirFile.exists()) {
      download(extension)
    }

    extension.versionDir = versionDirFile.absolutePath
    logger.debug("New VersionDir: " + extension.versionDir)
  }

  /**
   * Downloads the installer for the running system into the cache dir, unpacks it there with the
   * system's own tool and then deletes the archive. The file name ends in .exe by default, .dmg on
   * macOS and .tar.gz on other Unix systems.
   */
  public static download(QFTestGradleExtension extension) {
    def fileName = "QF-Test-${extension.version}-sfx.exe"
    // macOS is tested before the unix family because Ant's Os also counts macOS as a member of
    // that family.
    if (Os.isFamily(Os.FAMILY_MAC)) {
      fileName = "QF-Test-${extension.version}.dmg"
    } else if (Os.isFamily(Os.FAMILY_UNIX)) {
      fileName = "QF-Test-${extension.version}.tar.gz"
    }
    def sourceUrl = getBaseUrl(extension) + "/" + fileName
    def downloadedFile = new File(extension.cacheDir,fileName)
    logger.debug("Downloaded file: " + downloadedFile)
    logger.lifecycle("Downloading from: ${sourceUrl} ...")
    def downloadException = null
    try {
      // The target file is created before any byte arrives, so a failed connection can leave an
      // empty file; that is why the exception is kept and checked below along with the file's
      // existence.
      downloadedFile.withOutputStream { out ->
        getHttpInputStream(new URL(sourceUrl),extension).withStream { from ->
          out << from
        }
      }
      logger.lifecycle("done")
    } catch(Exception ex) {
      downloadException = ex
    }

    if (!downloadedFile.exists() || downloadException) {
      logger.error("Download failed." + (downloadException ? ": "+downloadException : ""))
      logger.error("1. check the internet connection")
      logger.error("2. check if the URL ${sourceUrl} is reacheable")
      logger.error("3. check if the version ${extension.version} is supported")
      // A captured exception is rethrown after the hints, so extraction is not attempted after a
      // failed transfer.
      if(downloadException) throw downloadException
    }

    logger.lifecycle("Extracting "+downloadedFile+" ...")
    try {
      if (Os.isFamily(Os.FAMILY_WINDOWS)) {
        // The .exe is run with "-y" in the cache dir; waitForProcessOutput forwards its output and
        // blocks until it exits.
        def run = new ProcessBuilder(downloadedFile.absolutePath,"-y")
          .directory(new File(extension.cacheDir))
          .start()
        run.waitForProcessOutput(System.out,System.err)
      } else if (Os.isFamily(Os.FAMILY_MAC)) {
        extractFromMacOsDiskImage(downloadedFile, extension)
      } else if (Os.isFamily(Os.FAMILY_UNIX)) {
        // tar unpacks into the cache dir; a later run skips the download only if this created the
        // directory downloadQFTest checks.
        def run = new ProcessBuilder(
          "tar",
          "-xzf",
          downloadedFile.absolutePath
        )
        .directory(new File(extension.cacheDir))
        .start()
        run.waitForProcessOutput(System.out,System.err)
      }
      logger.lifecycle("done")
    } catch(Exception ex) {
      logger.error("Extracting failed: $ex")
      throw ex
    }
    // Reached only when extraction returned without an exception; otherwise the archive stays in
    // the cache dir.
    downloadedFile.delete()
  }

  /**
   * Returns baseUrl unchanged unless build is set and baseUrl ends in "/qftest"; then the trailing
   * "qftest" is replaced by "dev/<build>", e.g. ".../qftest" with build 123 becomes ".../dev/123".
   */
  private static getBaseUrl(extension) {
    def baseUrl = extension.baseUrl
    if(extension.build && baseUrl.endsWith("/qftest"))
      baseUrl = baseUrl.substring(0, baseUrl.length() - 6) + "dev/" + extension.build
    return baseUrl
  }

  /**
   * Opens the URL and adds an HTTP Basic Authorization header only when a username or password is
   * set; a missing one counts as empty, so "user" alone sends the base64 of "user:".
   */
  private static getHttpInputStream(url, extension) {
    def username = extension.httpUsername ?: ""
    def password = extension.httpPassword ?: ""
    def connection = url.openConnection()
    if(username || password) {
      def encodedUserPass = "${username}:${password}".bytes.encodeBase64().toString()
      connection.setRequestProperty("Authorization", "Basic " + encodedUserPass)
    }
    return connection.getInputStream()
  }

  /**
   * Attaches the disk image with hdiutil, copies the .app bundle from the mounted volume to
   * <cacheDir>/QF-Test-<version>.app and detaches the image again.
   */
  private static void extractFromMacOsDiskImage(File inputFile, QFTestGradleExtension extension) {
    def runMount = new ProcessBuilder("/usr/bin/hdiutil", "attach", inputFile.absolutePath)
      .start()

    // getText reads the attach output until the process closes it; it lists device and mount point
    // per line.
    def outputMount = runMount.getText()
    // A line must name an Apple_HFS device mounted at "/Volumes/QF-Test <version>"; group 1 is the
    // device for the later detach, group 2 the mount point. Without such a line the output is
    // logged and the method throws before copying.
    def matcher = outputMount =~ /(?m)^(\/dev\/\S+)\s+Apple_HFS\s+(\/Volumes\/QF-Test ${extension.version})/
    if (!matcher) {
      logger.error(outputMount)
      throw new Exception("Could not mount " + inputFile)
    }
    logger.info(outputMount)
    String disk = matcher[0][1]
    String mountpoint = matcher[0][2]

    // The first entry on the volume whose name contains "QF-Test" and ends with ".app" is the one
    // copied.
    def sourcePath = new File(mountpoint).listFiles().find { file ->
      file.name.contains("QF-Test") && file.name.endsWith(".app")
    }?.absolutePath
    def targetPath = extension.cacheDir + "/QF-Test-${extension.version}.app"

    // Files.walk visits a directory before its contents, so each target directory is created by
    // copying it before its files arrive; the walk's root maps to targetPath itself because its
    // relative part is empty.
    Files.walk(Paths.get(sourcePath)).withCloseable { it.forEach { source ->
      def dest = Paths.get(targetPath, source.toString().substring(sourcePath.length()))
      logger.trace("Copying " + source.toString() + " tp " + dest)
      // A failed copy is only logged, and the walk goes on with the next path.
      try {
        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
      } catch (Exception e) {
        logger.error("Could not copy " + source.toString() + ": " + e)
      }
    }}

    // The image is detached by the device taken from the attach output, after the copy finishes.
    def runUnmount = new ProcessBuilder("/usr/bin/hdiutil", "detach", disk)
      .start()
    def outputUnmount = runUnmount.getText()
    logger.info(outputUnmount)
  }

} //class QFTestGradlePlugin
