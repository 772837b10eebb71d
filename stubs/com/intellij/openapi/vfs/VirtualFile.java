// Stands in for the IDE's virtual file: a file of the local disk, of an http server or in memory.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class VirtualFile {
  public abstract @NotNull String getName();

  public abstract @NotNull String getPath();

  public abstract @NotNull String getUrl();

  public abstract VirtualFile getParent();

  public abstract boolean isDirectory();

  public abstract @NotNull byte[] contentsToByteArray() throws IOException;

  public @NotNull CharSequence getNameSequence() {
    return getName();
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    return null;
  }

  public @Nullable VirtualFile findFileByRelativePath(@NotNull String relPath) {
    VirtualFile file = this;
    for (String name : relPath.split("/")) {
      if (file == null) break;
      if (!name.isEmpty() && !name.equals(".")) file = name.equals("..") ? file.getParent() : file.findChild(name);
    }
    return file;
  }

  public boolean isValid() {
    return true;
  }

  public boolean isInLocalFileSystem() {
    return false;
  }

  public @Nullable VirtualFile getCanonicalFile() {
    return this;
  }

  public long getLength() {
    try {
      return contentsToByteArray().length;
    }
    catch (IOException e) {
      return 0;
    }
  }

  public @NotNull InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  public @NotNull Charset getCharset() {
    // Always UTF-8 here; the IDE detects a file's charset or uses the encoding settings.
    return StandardCharsets.UTF_8;
  }

  /**
   * Does nothing here unless overridden; the IDE's refresh rereads the file from its file system.
   */
  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
