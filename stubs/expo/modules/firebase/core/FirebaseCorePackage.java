// Stand-in for Expo's FirebaseCorePackage unimodule; its native module cannot run here.
package expo.modules.firebase.core;

import org.unimodules.core.interfaces.Package;

public class FirebaseCorePackage implements Package {
}
