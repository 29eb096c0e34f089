// Stand-in for React Native's WritableNativeArray, kept in a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<String> mValues = new ArrayList<>();

  @Override
  public void pushString(String value) {
    mValues.add(value);
  }

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public String getString(int index) {
    return mValues.get(index);
  }
}
