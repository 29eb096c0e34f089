// Stand-in for the unimodules Package interface.
package org.unimodules.core.interfaces;

public interface Package {
}
