// Stand-in for Expo's ClipboardPackage unimodule; its native module cannot run here.
package expo.modules.clipboard;

import org.unimodules.core.interfaces.Package;

public class ClipboardPackage implements Package {
}
