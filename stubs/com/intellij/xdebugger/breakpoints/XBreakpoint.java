// Stands in for the IDE's breakpoint (Java, so callers may write both getProperties() and .properties).
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.Nullable;

public interface XBreakpoint<P> {
  P getProperties();

  XBreakpointType<?, P> getType();

  boolean isEnabled();

  void setEnabled(boolean enabled);

  @Nullable
  XSourcePosition getSourcePosition();
}
