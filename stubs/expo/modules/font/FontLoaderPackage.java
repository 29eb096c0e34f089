// Stand-in for Expo's FontLoaderPackage unimodule; its native module cannot run here.
package expo.modules.font;

import org.unimodules.core.interfaces.Package;

public class FontLoaderPackage implements Package {
}
