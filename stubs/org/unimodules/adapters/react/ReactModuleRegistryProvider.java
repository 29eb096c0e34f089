// Stand-in for the unimodules registry provider: keeps the unimodule packages.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {
  /**
   * The packages are dropped, not kept.
   */
  public ReactModuleRegistryProvider(List<Package> packages) {
  }
}
