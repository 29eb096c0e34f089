// Stand-in for Expo's FirebaseAnalyticsPackage unimodule; its native module cannot run here.
package expo.modules.firebase.analytics;

import org.unimodules.core.interfaces.Package;

public class FirebaseAnalyticsPackage implements Package {
}
