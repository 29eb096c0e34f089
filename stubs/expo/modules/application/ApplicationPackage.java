// Stand-in for Expo's ApplicationPackage unimodule; its native module cannot run here.
package expo.modules.application;

import org.unimodules.core.interfaces.Package;

public class ApplicationPackage implements Package {
}
