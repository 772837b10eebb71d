// Stands in for the platform's URL value: a local file path or scheme://authority/path?parameters (see Urls).
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Url {
  @NotNull String getPath();

  boolean isInLocalFileSystem();

  @Nullable String getScheme();

  @Nullable String getAuthority();

  @Nullable String getParameters();

  @NotNull String toDecodedForm();

  @NotNull String toExternalForm();

  @NotNull Url trimParameters();
}
