// Stand-in for Expo's ImageLoaderPackage unimodule; its native module cannot run here.
package expo.modules.imageloader;

import org.unimodules.core.interfaces.Package;

public class ImageLoaderPackage implements Package {
}
