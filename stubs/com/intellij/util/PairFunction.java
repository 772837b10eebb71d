// Stands in for the platform's two-argument function interface.
package com.intellij.util;

public interface PairFunction<Param1, Param2, Result> {
  Result fun(Param1 t, Param2 v);
}
