// Stands in for the IDE's project: a folder opened by ProjectManager.loadAndOpenProject.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project {
  @NotNull String getName();

  @Nullable String getBasePath();

  @Nullable VirtualFile getBaseDir();
}
