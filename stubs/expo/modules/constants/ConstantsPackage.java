// Stand-in for Expo's ConstantsPackage unimodule; its native module cannot run here.
package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
