/*
 * Launches the QF-Test binary found under the extension's versionDir, with this task's arguments.
 * When pluginClass or devScopes is set, the main source set outputs reach the process through
 * QFTEST_CLASSPATH. With fork, the task returns at once; otherwise it streams output and waits.
 * Start failures are logged, not thrown.
 */
package de.selsaren.qftest

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class StartQFTestTask extends DefaultTask {
	@Input
	def arguments = new ArrayList()
	@Input
	boolean fork = true

	/**
	 * Returns null without versionDir; otherwise qftestc.exe on Windows, the app bundle binary on
	 * macOS if present, else bin/qftest.
	 */
	static File getQFTestBinary(String versionDir, boolean extendClasspath) {
		if (versionDir == null) {
			return null
		}

		def bindir = new File(versionDir, 'bin')
		if (Os.isFamily(Os.FAMILY_WINDOWS)) {
			return new File(bindir, 'qftestc.exe')
		}

		// On macOS, prefer the binary of the app bundle unless the classpath has to be extended.
        if (Os.isFamily(Os.FAMILY_MAC) && !extendClasspath) {
			try {
				// Canonicalising resolves the ../ steps; if that file is missing, control falls
				// through to bin/qftest.
				File macBinary = new File(bindir, '../../../../MacOS/QF-Test').getCanonicalFile()
				if (macBinary.exists()) {
					return macBinary
				}
			} catch (IOException x) {
				// File does not exist. Is handled below.
			}
		}
		return new File(bindir, 'qftest')
	}

	@TaskAction
	void startQFTest() {
		def project = getProject()
		def extension = project.extensions.getByType(QFTestGradleExtension)
		if (!extension.versionDir) {
			throw new Exception("Could not locate QF-Test.")
		}

		def pluginClass = extension.pluginClass
		def devScopes = QFTestGradleExtension.asList(extension.devScopes)
		// Null pluginClass or devScopes compares as not greater than 0, so the flag stays false.
		def extendClasspath = pluginClass?.length() > 0 || devScopes?.size() > 0

		// The binary path comes first, as the command ProcessBuilder runs; arguments stay as set.
		def command = [getQFTestBinary(extension.versionDir, extendClasspath).absolutePath] + arguments
		logger.lifecycle("Starting QF-Test" + (extension.version ? " ($extension.version)" : ""))
		logger.info("arguments {}", command)

		try {
			def builder = new ProcessBuilder(command)

			if (extendClasspath) {
				def paths = []
				for (dir in project.sourceSets.main.output) {
					paths.add(dir.absolutePath)
				}

				// Joins with the platform separator, for example "a:b" on Unix.
				def extraClasspath = paths.join(File.pathSeparator)

				logger.info("extraClasspath {}", extraClasspath)
				builder.environment().put("QFTEST_CLASSPATH", extraClasspath)
			}

			def run = builder.start()
			if (fork) {
				// Drains stdout and stderr in the background so the child cannot block on a full
				// pipe.
				run.consumeProcessOutput()
			} else {
				run.consumeProcessOutputStream(System.out)
				run.consumeProcessErrorStream(System.err)
				run.waitFor()
			}
		} catch (Exception ex) {
			logger.error("QF-Test start failed: " + ex)
		}
	}
}
