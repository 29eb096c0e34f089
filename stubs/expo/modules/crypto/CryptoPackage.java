// Stand-in for Expo's CryptoPackage unimodule; its native module cannot run here.
package expo.modules.crypto;

import org.unimodules.core.interfaces.Package;

public class CryptoPackage implements Package {
}
