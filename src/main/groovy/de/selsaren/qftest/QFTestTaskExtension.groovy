/*
 * Per-task settings: a suites value and withReportOpen, false by default.
 */
package de.selsaren.qftest

class QFTestTaskExtension {
	def suites
	def withReportOpen = false
}
