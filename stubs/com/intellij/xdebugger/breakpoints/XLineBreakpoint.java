// Stands in for the IDE's line breakpoint: a file URL (IDE form) and a 0-based line.
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P> extends XBreakpoint<P> {
  String getFileUrl();

  int getLine();
}
