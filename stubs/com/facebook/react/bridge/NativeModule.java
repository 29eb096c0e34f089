// Stand-in for React Native's NativeModule interface.
package com.facebook.react.bridge;

public interface NativeModule {
  /**
   * Only getName is declared; React Native's NativeModule also declares initialize and invalidate.
   */
  String getName();
}
