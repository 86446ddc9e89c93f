// Stand-in: the empty plugin interface of QF-Test's qfshared.jar, for the stand-in installation.
package de.selsaren.apps.qftest.shared;

public interface QFTestPlugin {
}
