// Stand-in for Expo's UpdatesPackage unimodule; its native module cannot run here.
package expo.modules.updates;

import org.unimodules.core.interfaces.Package;

public class UpdatesPackage implements Package {
}
