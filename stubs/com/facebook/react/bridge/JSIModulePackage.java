// Stand-in for React Native's JSIModulePackage interface; no JavaScript engine runs here.
package com.facebook.react.bridge;

/**
 * This declares no methods, unlike React Native's, which declares getJSIModules.
 */
public interface JSIModulePackage {
}
