/*
 * The test class that the plugin adds to a Test task (packed as RunQFTestSuites.class.shadow). It runs in
 * the tested project's JVM on the JUnit Platform, without Groovy: one dynamic test per suite in
 * qftest.suites, each running QF-Test in batch mode and failing on errors, exceptions or a failed start.
 * It must stay one class file: no inner or anonymous classes.
 */
package de.selsaren.qftest;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

public class RunQFTestSuites {

	@TestFactory
	Stream<DynamicTest> suites() {
		// Splits qftest.suites on the platform path separator; empty pieces, including the one
		// left by an unset property, are dropped, so no suites means no tests. Each test is named
		// by the last path element, e.g. "/x/login.qft#Smoke" gives "login.qft#Smoke".
		return Arrays.stream(System.getProperty("qftest.suites", "").split(File.pathSeparator))
			.filter(suite -> !suite.isEmpty())
			.map(suite -> DynamicTest.dynamicTest(new File(suite).getName(), () -> runSuite(suite)));
	}

	static void runSuite(String suite) throws Exception {
		String testName = null;
		// Text after the last '#' selects one test: "a.qft#Smoke" runs test "Smoke" of suite
		// "a.qft"; without '#' the whole suite runs.
		int hash = suite.lastIndexOf('#');
		if (hash > -1) {
			testName = suite.substring(hash + 1);
			suite = suite.substring(0, hash);
		}
		String reportDir = System.getProperty("qftest.withreportindir");
		if (reportDir != null) {
			// Each suite gets its own report subdirectory named after the file minus a trailing
			// ".qft", so "/x/login.qft" with qftest.withreportindir=out reports into "out/login".
			reportDir = new File(reportDir, new File(suite).getName().replaceFirst("\\.qft$", "")).getPath();
		}
		List<String> command = command(suite, testName, reportDir);
		System.out.println("Running " + command);
		int exitCode;
		try {
			// Merging stderr into stdout lets one loop drain all output, and reading to end of
			// stream before waitFor keeps the child from blocking on a full pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			byte[] buffer = new byte[8192];
			for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
				System.out.write(buffer, 0, n);
			}
			exitCode = process.waitFor();
		} catch (Exception e) {
			// Start and I/O failures become an AssertionError, so the dynamic test fails with the
			// cause attached.
			throw new AssertionError("QF-Test could not be started: " + e, e);
		}
		// The report opens only with a report directory, qftest.withreportopen set to "true" and
		// desktop support, and before the exit code check, so reports of failed runs open too.
		if (reportDir != null && Boolean.getBoolean("qftest.withreportopen") && Desktop.isDesktopSupported()) {
			Desktop.getDesktop().browse(new File(reportDir, "report.html").toURI());
		}
		// 0 passed, 1 warnings, 2 errors, 3 exceptions; negative codes mean QF-Test failed to run.
		Assertions.assertTrue(exitCode >= 0 && exitCode < 2, "QF-Test exit code " + exitCode + " for " + suite);
	}

	static List<String> command(String suite, String testName, String reportDir) {
		// Both binaries live in the bin folder under qftest.versiondir.
		String binary = System.getProperty("os.name").startsWith("Windows") ? "qftestc.exe" : "qftest";
		List<String> command = new ArrayList<>();
		command.add(new File(new File(System.getProperty("qftest.versiondir"), "bin"), binary).getPath());
		command.add("-batch");
		// The license is parsed as JSON, so the property holds a quoted string or a bare literal;
		// a JSON null counts as absent.
		Object license = json("qftest.license");
		if (license != null) {
			command.addAll(Arrays.asList("-license", license.toString()));
		}
		String runLogDir = System.getProperty("qftest.runlogdir");
		if (runLogDir != null) {
			command.addAll(Arrays.asList("-runlogdir", runLogDir));
		} else if (!Boolean.TRUE.equals(json("qftest.keeprunlogs"))) {
			command.add("-norunlog");
		}
		if (reportDir != null) {
			command.addAll(Arrays.asList("-report", reportDir));
			command.addAll(strings(json("qftest.reportargs")));
		}
		addPairs(command, "-option", json("qftest.options"));
		addPairs(command, "-variable", json("qftest.variables"));
		command.addAll(strings(json("qftest.arguments")));
		// The suite path is always the last argument, with -test just before it.
		if (testName != null) {
			command.addAll(Arrays.asList("-test", testName));
		}
		command.add(suite);
		return command;
	}

	static void addPairs(List<String> command, String option, Object pairs) {
		// Anything but a map adds nothing; each entry adds two arguments in map order, e.g.
		// {"a":1} with "-option" gives "-option", "a=1".
		if (pairs instanceof Map) {
			((Map<?, ?>) pairs).forEach((name, value) -> command.addAll(Arrays.asList(option, name + "=" + value)));
		}
	}

	static List<String> strings(Object value) {
		List<String> strings = new ArrayList<>();
		// A list yields one string per element, e.g. ["-x", 2] gives "-x", "2"; another non-null
		// value gives one string; null gives none.
		if (value instanceof List) {
			((List<?>) value).forEach(item -> strings.add(String.valueOf(item)));
		} else if (value != null) {
			strings.add(value.toString());
		}
		return strings;
	}

	/** Parses the JSON value of a system property: maps, lists, strings, numbers (as text) and literals. */
	static Object json(String property) {
		String text = System.getProperty(property);
		// The one-element array is a cursor shared by all recursive parse calls, each advancing it
		// past what it read.
		return text == null ? null : parse(text.trim(), new int[1]);
	}

	static Object parse(String text, int[] at) {
		while (Character.isWhitespace(text.charAt(at[0]))) {
			at[0]++;
		}
		char c = text.charAt(at[0]);
		// Objects and arrays share one loop; delimiters come back from parse as interned
		// one-character strings, so identity tells them apart from parsed string values, which are
		// built fresh.
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			at[0]++;
			while (true) {
				Object value = parse(text, at);
				if (value == (Object) "]" || value == (Object) "}") {
					return c == '{' ? map : list;
				} else if (value == (Object) ",") {
					continue;
				} else if (c == '[') {
					list.add(value);
				} else {
					// The key has been read; this call consumes the colon and the next reads the
					// value.
					parse(text, at); // the colon
					map.put(value.toString(), parse(text, at));
				}
			}
		}
		if (c == '"') {
			StringBuilder string = new StringBuilder();
			for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
				char ch = text.charAt(at[0]);
				if (ch == '\\') {
					ch = text.charAt(++at[0]);
					// Escapes are found by position, so "\n" maps to a newline; other escaped
					// characters such as a quote or backslash are kept as they are.
					int escape = "bfnrt".indexOf(ch);
					if (ch == 'u') {
						// The four hex digits after 'u' give the character, e.g. "0041" gives 'A';
						// the cursor stops on the last digit and the loop step moves past it.
						ch = (char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					} else if (escape > -1) {
						ch = "\b\f\n\r\t".charAt(escape);
					}
				}
				string.append(ch);
			}
			at[0]++;
			return string.toString();
		}
		if ("]},:".indexOf(c) > -1) {
			at[0]++;
			// Interning returns the same instance as the literals compared by identity in the
			// object and array loop.
			return String.valueOf(c).intern();
		}
		int start = at[0];
		// Bare tokens end at a delimiter, whitespace or the end of text; numbers stay text, e.g.
		// 42 returns "42".
		while (at[0] < text.length() && "]},: \t\r\n".indexOf(text.charAt(at[0])) < 0) {
			at[0]++;
		}
		String literal = text.substring(start, at[0]);
		return literal.equals("true") ? Boolean.TRUE : literal.equals("false") ? Boolean.FALSE : literal.equals("null") ? null : literal;
	}
}
