// Stand-in for Expo's FileSystemPackage unimodule; its native module cannot run here.
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
