/*
 * Registers as the project extension "qftest" and holds the QF-Test settings a build sets there.
 * The constructor picks a cache directory and creates it. resolveLibs maps library names to
 * existing jars under versionDir, and asList lets a setting be one value or a list.
 */
package de.selsaren.qftest

import org.gradle.api.Project

class QFTestGradleExtension {
	String license
	String versionDir
	String runLogDir
	String reportDir
	String version
	String cacheDir
	def arguments
	def options
	def variables
	def keepRunLogs
	def reportArgs

	// Variables for additional QF-Test source code:
	String pluginClass
	def devScopes
	def build

	// Properties used for automatic installation:
	String baseUrl = 'https://downloads.example/pub/dist'
	String httpUsername
	String httpPassword

	QFTestGradleExtension(Project project) {
		this.cacheDir = project.getGradle().getStartParameter().getProjectCacheDir()
		// Falls back to .gradle in the project directory when the start parameters give no project
		// cache dir.
		if (!this.cacheDir) {
			this.cacheDir = project.layout.projectDirectory.dir(".gradle").getAsFile().getAbsolutePath()
		}

		// ensure directory exists:
		new File(this.cacheDir).mkdirs()
	}

	static create(Project project) {
		return project.extensions.create("qftest", QFTestGradleExtension, project)
	}

	/**
	 * For "swt", checks qflib/qfswt.jar and lib/swt.jar under versionDir, keeping only files that
	 * exist; versionDir must be set.
	 */
	List<File> resolveLibs(def libs) {
		if (libs == null) {
			libs = []
		}

		libs = asList(libs)
		// A list passed in is not copied, so the caller's list gains these two names.
		libs.addAll(["qflib", "qfshared"])

		String versionDir = this.versionDir
		def qftestVersionDir = new File(versionDir)
		List qftestJars = libs.collectMany { p -> [
			new File(qftestVersionDir, "qflib/" + (p.startsWith('qf') ? p : "qf" + p) + ".jar"),
			new File(qftestVersionDir, "lib/" + p + ".jar")
		] }.findAll { f -> f.exists() }
		return qftestJars
	}


	/**
	 * Null stays null, a List is returned as is, and any other value becomes a one-element list.
	 */
	static asList(def list) {
		if (list == null) {
			return null
		} else if (list instanceof List) {
			return list
		} else {
			return [list]
		}
	}

}
