// Stand-in for Expo's SplashScreenPackage unimodule; its native module cannot run here.
package expo.modules.splashscreen;

import org.unimodules.core.interfaces.Package;

public class SplashScreenPackage implements Package {
}
