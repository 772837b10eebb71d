/*
 * Runs as a cancellable background task that reads the chosen source map as JSON, adds a
 * "sourcesContent" array holding the text of each listed source, and writes the result next to the
 * original as a new ".source.map" file. Gson parses the map into a plain Map. Each entry of its
 * "sources" list is paired by index with the parsed SourceMap's sources and resolved to a file
 * through SourceMapInspector. The updated Map is then written back as pretty-printed JSON. Results
 * are reported through one lazily built balloon notification group, and I/O failures go to the
 * log.
 */
package com.jetbrains.javascript.debugger.sourcemap.visualizer.actions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.javascript.debugger.sourcemap.visualizer.SourceMapInspector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.sourcemap.SourceMap;

public final class AddSourceContentsAction extends BaseSourceMapAction {
  private static final Logger LOG = Logger.getInstance(AddSourceContentsAction.class);
  /**
   * The group is built on first use, when a notification is first shown, and then reused by every
   * later run.
   */
  private static final NotNullLazyValue<NotificationGroup> NOTIFICATION_GROUP = new NotNullLazyValue<NotificationGroup>() {
    @NotNull
    @Override
    protected NotificationGroup compute() {
      return new NotificationGroup("Source Map", NotificationDisplayType.BALLOON, true);
    }
  };

  @Override
  protected void perform(final SourceMap sourceMap, final VirtualFile file, final Project project) {
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Add sources content to " + SourceMapInspector.getFileTitle(file), true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          // With HTML escaping disabled, characters such as < and > in embedded source text stay
          // literal instead of becoming unicode escapes.
          Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
          InputStreamReader reader = new InputStreamReader(file.getInputStream(), CharsetToolkit.UTF8_CHARSET);
          Map map;
          try {
            map = gson.fromJson(reader, Map.class);
          }
          finally {
            reader.close();
          }

          // When the key is already present, the task ends with an info balloon and writes no
          // file.
          if (map.containsKey(SOURCES_CONTENT)) {
            NOTIFICATION_GROUP.getValue().createNotification("Source Map has already sources content", MessageType.INFO).notify(project);
            return;
          }
          // The JSON "sources" list sets the array length. Index i is also used on
          // sourceMap.getSources(), so both must list the same sources in the same order.
          List<String> sources = (List<String>)map.get("sources");
          String[] sourcesContent = new String[sources.size()];
          for (int i = 0; i < sources.size(); i++) {
            VirtualFile sourceFile = SourceMapInspector.getSourceFile(sourceMap.getSources()[i]);
            LOG.assertTrue(sourceFile != null);
            // A source that cannot be resolved gets a null entry, so each content slot still lines
            // up with its entry in "sources".
            sourcesContent[i] = sourceFile == null ? null : VfsUtilCore.loadText(sourceFile);
          }
          map.put(SOURCES_CONTENT, Arrays.asList(sourcesContent));

          String path = file.getPath();
          int index = path.endsWith(".map") ? path.length() - ".map".length() : -1;
          String ext = ".source.map";
          // The output name replaces a trailing ".map" with ".source.map", so "app.js.map" becomes
          // "app.js.source.map". A path that does not end in ".map" keeps its full name, so
          // "bundle.json" becomes "bundle.json.source.map".
          File outFile = new File((index > -1 ? path.substring(0, index) : path) + ext);
          // FileOutputStream replaces any existing file at this path.
          OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(outFile), CharsetToolkit.UTF8_CHARSET);
          try {
            gson.toJson(map, stream);
          }
          finally {
            stream.close();
          }
          // Refreshing makes the IDE's virtual file system pick up the file it has just written.
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(outFile);
          NOTIFICATION_GROUP.getValue().createNotification("Source Map with sources content created: " + outFile.getName(), MessageType.INFO).notify(project);
        }
        catch (IOException e) {
          // An I/O failure is only logged, and no notification is shown.
          LOG.error(e);
        }
      }
    });
  }

  /**
   * Key in the source map JSON whose value is a list of source texts in the same order as
   * "sources".
   */
  private static final String SOURCES_CONTENT = "sourcesContent";
}
