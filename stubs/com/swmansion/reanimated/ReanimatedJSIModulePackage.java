// Stand-in for Reanimated's JSI package; no JavaScript engine runs here.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
