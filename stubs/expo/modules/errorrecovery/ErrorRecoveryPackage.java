// Stand-in for Expo's ErrorRecoveryPackage unimodule; its native module cannot run here.
package expo.modules.errorrecovery;

import org.unimodules.core.interfaces.Package;

public class ErrorRecoveryPackage implements Package {
}
