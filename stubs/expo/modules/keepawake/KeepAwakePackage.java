// Stand-in for Expo's KeepAwakePackage unimodule; its native module cannot run here.
package expo.modules.keepawake;

import org.unimodules.core.interfaces.Package;

public class KeepAwakePackage implements Package {
}
