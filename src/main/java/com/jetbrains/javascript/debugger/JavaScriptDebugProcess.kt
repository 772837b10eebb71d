/*
 * Drives a JavaScript debug session over a VM connection by turning connection events (scripts
 * added or removed, pauses, resumes, disconnects) into IDE session calls. VM scripts are matched
 * to IDE files through findFile and its URL cache. Source maps are found or decoded when a script
 * is added, and they then re-resolve line breakpoints through lineBreakpointManager. getSourceInfo
 * turns raw frame positions into mapped source positions. The suspend handler in
 * MyDebugEventListener uses the inherited step state (lastStep, lastCallFrame) to decide whether a
 * pause is shown, skipped or continued. Top-level helpers pick a project file for a source-map URL
 * by name and content similarity.
 */
package com.jetbrains.javascript.debugger

import com.google.gson.JsonParseException
import com.intellij.diagnostic.AttachmentFactory
import com.intellij.diagnostic.LogMessageEx
import com.intellij.execution.ExecutionResult
import com.intellij.execution.console.GutterContentProvider
import com.intellij.execution.console.LanguageConsoleBuilder
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.execution.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.javascript.debugger.impl.JSDebugTabLayouter
import com.intellij.javascript.debugger.impl.JSDebuggerEditorsProvider
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.lang.javascript.JSMinifiedFileUtil
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.MAX_SCORE
import com.intellij.openapi.util.text.SimilarityIndex
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile
import com.intellij.openapi.vfs.impl.http.RemoteFileState
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.AppUIUtil
import com.intellij.util.ExceptionUtil
import com.intellij.util.PairFunction
import com.intellij.util.PathUtilRt
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.OrderedSet
import com.intellij.util.io.URLUtil
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.DefaultDebugProcessHandler
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.ui.XDebugTabLayouter
import com.intellij.xdebugger.util.rejectedErrorReporter
import com.jetbrains.javascript.debugger.JavaScriptSmartStepIntoHandler.FunctionStepIntoVariant
import com.jetbrains.javascript.debugger.actions.ToggleExceptionBreakpointAction
import com.jetbrains.javascript.debugger.scripts.Scripts
import com.jetbrains.javascript.debugger.scripts.SourceTabManager
import com.jetbrains.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.jetbrains.javascript.debugger.sourcemap.canonicalizeUrl
import com.jetbrains.javascript.debugger.sourcemap.collectSourceMaps
import com.jetbrains.javascript.debugger.sourcemap.loadFile
import com.jetbrains.javascript.debugger.sourcemap.loadFromDataUri
import com.jetbrains.javascript.debugger.sourcemap.loadSourceMapData
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventAdapter
import org.jetbrains.debugger.DebugProcessImpl
import org.jetbrains.debugger.LineBreakpointHandler
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.ProcessHandlerWrapper
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.SuspendState
import org.jetbrains.debugger.VM_SCHEME
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.SourceResolver
import org.jetbrains.debugger.sourcemap.canonicalizeUrl
import org.jetbrains.io.LocalFileFinder

import java.io.IOException
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

val LOG = Logger.getInstance(JavaScriptDebugProcess::class.java)

/**
 * Maps a source-map URL with the "meteor" scheme to a project content file that has the same file
 * name; any other scheme gives null. Without source content, a name match is used only when
 * exactly one file has that name. With content, the most similar file is chosen, and null results
 * when none is similar enough.
 */
internal fun resolveFileBySourceUrl(project: Project, url: Url, sourceContent: String?): Url? {
  if (url.scheme != "meteor") {
    return null
  }

  // An empty file name, as for a path ending in '/', skips the index search.
  val fileName = PathUtilRt.getFileName(url.path)
  if (fileName.length > 0) {
    val scope = ProjectScope.getContentScope(project)
    val token = ReadAction.start()
    val files = try {
      FilenameIndex.getVirtualFilesByName(project, fileName, scope)
    }
    finally {
      token.finish()
    }
    if (!files.isEmpty()) {
      if (sourceContent.isNullOrEmpty()) {
        if (files.size == 1) {
          return Urls.newLocalFileUrl(files.first())
        }
      }
      else {
        val file = selectMostSimilarFile(files, sourceContent, project)
        if (file != null) {
          return Urls.newLocalFileUrl(file)
        }
      }
    }
  }
  return null
}

/**
 * Returns the candidate whose content is most similar to sourceContent, or null when no candidate
 * beats renameScore. Candidates are scanned in order, and a later one replaces the current best
 * only with a strictly higher score, so among equal scores the first is kept.
 */
fun selectMostSimilarFile(files: Collection<VirtualFile>, sourceContent: String?, project: Project? = null): VirtualFile? {
  val sourceBytes = sourceContent!!.toByteArray(Charsets.UTF_8)
  var sourceIndex: SimilarityIndex? = null
  var matchedFile: VirtualFile? = null
  val renameScore = 60
  var lastMatchedScore = renameScore

  for (file in files) {
    val fileLength = file.length.toInt()
    val maxLength = Math.max(sourceBytes.size, fileLength)
    val minLength = Math.min(sourceBytes.size, fileLength)
    // Files whose size differs too much are skipped before their content is read. With 1000 source
    // bytes and a 500-byte file, 500 * 100 / 1000 = 50, which is below 60, so the file is skipped.
    if (minLength * 100 / maxLength < renameScore) {
      continue
    }
    if (project != null) {
      val token = ReadAction.start()
      try {
        // When a project is given, minified files are excluded. The check runs under a read action
        // that is finished even on continue.
        if (JSMinifiedFileUtil.isFileMinified(file, project)) {
          continue
        }
      } finally {
        token.finish()
      }
    }

    val bytes = file.contentsToByteArray()
    var contentScore: Int
    // Identical bytes get MAX_SCORE directly, without building any similarity index.
    if (Arrays.equals(sourceBytes, bytes)) {
      contentScore = MAX_SCORE
    }
    else {
      // The source's index is built once, on the first candidate that needs it, and reused for
      // every later candidate.
      if (sourceIndex == null) {
        sourceIndex = SimilarityIndex(sourceBytes)
      }
      contentScore = sourceIndex.score(SimilarityIndex(bytes))
    }

    val score = (99 * contentScore + 100) / MAX_SCORE
    // The rescaled score must exceed lastMatchedScore, which starts at renameScore, so a weak
    // match never wins even if it is the only candidate.
    if (score > lastMatchedScore) {
      matchedFile = file
      lastMatchedScore = score
    }
  }
  return matchedFile
}

/**
 * Abstract base for connection-specific JavaScript debug processes. The smart-step handler given
 * to the superclass stores the chosen variant in expectedFunction and steps in. Each later pause
 * is then checked against that variant by processStepIntoFunction.
 */
abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession, val finder: DebuggableFileFinder, connection: C,
                                                           executionResult: ExecutionResult? = null)
  : DebugProcessImpl<C>(session, connection,
                        JSDebuggerEditorsProvider(),
                        object : JavaScriptSmartStepIntoHandler(session) {
                          override fun startStepInto(variant: FunctionStepIntoVariant) {
                            val debugProcess = mySession.debugProcess as JavaScriptDebugProcess<*>
                            debugProcess.expectedFunction = variant
                            debugProcess.continueVm(StepAction.IN)
                          }
                        },
                        executionResult), Disposable {
  // Returned by isMeteorClientScript. It decides whether getLocationsForBreakpoint sets a pattern
  // breakpoint, returns no locations, or falls through to the URL fallback.
  private enum class IsMeteorScriptAnswer {
    NOT_A_METEOR_SCRIPT,
    MAYBE_METEOR_CLIENT_SCRIPT,
    METEOR_SERVER_SCRIPT
  }

  // Kept in step with the VM's scripts by the event listener, which adds, removes and clears
  // scripts there.
  internal val sourceTabManager = SourceTabManager(this)

  // Volatile because it is written by the smart-step handler and read when a suspension event
  // arrives.
  @Volatile
  private var expectedFunction: FunctionStepIntoVariant? = null

  private val exceptionBreakpointHandler: ChromeExceptionBreakpointHandler = ChromeExceptionBreakpointHandler(this)
  open val valueMarkerProvider: V8ValueMarkerProvider? = null
  protected val lineBreakpointManager = JavaScriptLineBreakpointManager(this)
  // breakpointsInitiated makes setBreakpoints do its work at most once. connectedListenerAdded
  // makes checkCanInitBreakpoints register at most one connection state listener.
  private val breakpointsInitiated = AtomicBoolean()
  private val connectedListenerAdded = AtomicBoolean()
  // Created lazily by globalEvaluator and kept, so values printed to the console stay inspectable
  // until consoleCleared.
  private var globalEvaluatorInstance: GlobalEvaluator? = null
  // Set through setLayouter. When it is null, createTabLayouter falls back to a new
  // JSDebugTabLayouter.
  private var layouter: XDebugTabLayouter? = null
  protected val consolePrinter: ConsolePrinter

  // Maps loaded before their scripts arrive. findSourceMapBeforeAdd looks them up here instead of
  // decoding them again.
  internal val preloadedSourceMaps = PreloadedSourceMapList()

  // When true, breakpoints in files outside the local file system get no locations, and source
  // URLs in maps are canonicalized as local files.
  open val isFilesOnlyInLocalFileSystem = false

  init {
    if (LOG.isDebugEnabled) {
      LOG.debug("FileFinder: " + finder)
    }

    // Runs during construction, so an override of isLineRelationshipComputable must not rely on
    // subclass state.
    consolePrinter = ConsolePrinter(this, isLineRelationshipComputable)
    connection.addDebugListener(MyDebugEventListener())
    session.setPauseActionSupported(true)
  }

  // Declared after init, so createDebuggerViewSupport runs after the listener is registered. As an
  // open call made during construction, subclass fields are not yet set.
  val debuggerViewSupport: JavaScriptDebuggerViewSupport = createDebuggerViewSupport()

  fun setLayouter(value: XDebugTabLayouter) {
    layouter = value
  }

  // The console printer also serves as the gutter content provider of the REPL console built in
  // createLanguageConsoleView.
  protected val gutterContentProvider: GutterContentProvider?
    get() = consolePrinter

  protected open fun createDebuggerViewSupport() = JavaScriptDebuggerViewSupport(this)

  protected open val isLineRelationshipComputable: Boolean
    get() = true

  // Returns true only when already connected. In that case the flag is claimed without
  // initializing breakpoints, and the caller does it. Otherwise a single state listener (guarded
  // by connectedListenerAdded) initializes breakpoints itself once connected.
  open fun checkCanInitBreakpoints(): Boolean {
    if (connection.state.status === ConnectionStatus.CONNECTED) {
      return setBreakpoints(false)
    }
    else if (connectedListenerAdded.compareAndSet(false, true)) {
      // setBreakpoints(true) both claims the flag and initializes breakpoints. If the flag was
      // already claimed, for example by a direct call after connecting, it does nothing.
      connection.stateChanged { if (it.status === ConnectionStatus.CONNECTED) setBreakpoints(true) }
    }
    return false
  }

  // Order matters: index 0 is the line handler and 1 is the exception handler. After them comes
  // one line handler per extension breakpoint type, in extension order. OrderedSet drops a type
  // that several extensions declare. No set is allocated when no extension supplies a type.
  protected fun createBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    var additionalHandlers: OrderedSet<Class<*>>? = null
    for (debugAware in JavaScriptDebugAware.EP_NAME.extensions) {
      val breakpointTypeClass = debugAware.breakpointTypeClass
      if (breakpointTypeClass != null) {
        if (additionalHandlers == null) {
          additionalHandlers = OrderedSet<Class<*>>()
        }

        additionalHandlers.add(breakpointTypeClass)
      }
    }

    val lineBreakpointHandler = LineBreakpointHandler(JavaScriptBreakpointType::class.java, lineBreakpointManager)
    if (additionalHandlers == null) {
      return arrayOf<XBreakpointHandler<*>>(lineBreakpointHandler, exceptionBreakpointHandler)
    }
    else {
      // For example, with two extension types the array holds four handlers: the line and
      // exception handlers, then the extension handlers at indices 2 and 3, read as
      // additionalHandlers[it - 2].
      return Array(2 + additionalHandlers.size) {
        when (it) {
          0 -> lineBreakpointHandler
          1 -> exceptionBreakpointHandler
          else -> LineBreakpointHandler(additionalHandlers!![it - 2], lineBreakpointManager)
        }
      }
    }
  }

  // Runs at most once. A second call returns false. Remote mapping source maps are collected
  // before breakpoints are set, so those breakpoints can be resolved through them.
  protected fun setBreakpoints(setBreakpoints: Boolean): Boolean {
    if (!breakpointsInitiated.compareAndSet(false, true)) {
      return false
    }

    if (finder is RemoteDebuggingFileFinder) {
      collectSourceMaps(this, finder.mappings)
    }

    if (setBreakpoints) {
      doSetBreakpoints()
    }
    return true
  }

  protected open fun doSetBreakpoints() {
    // Session breakpoints are initialized under a read action, which is finished even when
    // initBreakpoints throws.
    val token = ReadAction.start()
    try {
      session.initBreakpoints()
    }
    finally {
      token.finish()
    }
  }

  fun forEachScript(scriptProcessor: (Script) -> Boolean) {
    // Does nothing when there is no VM or the VM has no script manager.
    vm?.scriptManager?.forEachScript(scriptProcessor)
  }

  override fun doGetProcessHandler(): ProcessHandler {
    val handler = super.doGetProcessHandler()
    // A DefaultDebugProcessHandler is returned as it is. Any other handler is wrapped in a
    // ProcessHandlerWrapper bound to this process.
    return if (handler is DefaultDebugProcessHandler) handler else ProcessHandlerWrapper(this, handler)
  }

  // Without an own process handler the VM outlives the session, so all breakpoints are removed
  // before detaching.
  protected open val isRemoveAllBreakpointsOnStop: Boolean
    get() = realProcessHandler == null

  // Returns at once after dispose. Disposal follows the detach promise whether it succeeds or
  // fails.
  override fun stopAsync(): Promise<*> {
    if (Disposer.isDisposed(this)) {
      return resolvedPromise()
    }

    val consoleView = session.consoleView
    if (consoleView is LanguageConsoleView) {
      try {
        // The console is made read-only on the UI thread. A failure there is logged and does not
        // stop the detach below.
        AppUIUtil.invokeOnEdt { consoleView.isEditable = false }
      }
      catch (e: Exception) {
        LOG.error(e)
      }
    }

    val promise: Promise<*>
    // The detach is chained after breakpoint removal. Without a VM there is nothing to remove, so
    // the connection detaches directly.
    if (isRemoveAllBreakpointsOnStop && vm != null) {
      promise = lineBreakpointManager.removeAllBreakpoints().then { connection.detachAndClose() }
    }
    else {
      promise = connection.detachAndClose()
    }

    promise.processed { Disposer.dispose(this) }
    return promise
  }

  // A cached file is reused only while it is valid. remove(url, result) removes only that exact
  // stale value, and putIfAbsent keeps an entry stored meanwhile.
  @JvmOverloads
  fun findFile(url: Url, findByName: Boolean = true): VirtualFile? {
    var result = urlToFileCache.get(url)
    if (result != null) {
      if (result.isValid) {
        return result
      }
      else {
        urlToFileCache.remove(url, result)
      }
    }

    result = finder.findFile(url, session.project, findByName)
    // Only a found file is cached, so a failed lookup is tried again on the next call.
    if (result != null) {
      urlToFileCache.putIfAbsent(url, result)
    }
    return result
  }

  // Returns false when this suspension was consumed by continuing the VM. A frame that is not the
  // expected smart-step target continues: the first mismatch flips repeatStepInto and steps out,
  // and later ones step in. expectedFunction is cleared only on a match.
  private fun processStepIntoFunction(context: SuspendContext<out CallFrame>, script: Script): Boolean {
    // The volatile field is read once, so the check and the clear below act on the same variant.
    val currentExpectedFunction = expectedFunction
    if (currentExpectedFunction != null) {
      val topFrame = context.topFrame
      if (topFrame == null || !compareFunctions(currentExpectedFunction, topFrame, script)) {
        continueVm(if (repeatStepInto.compareAndSet(false, true)) StepAction.OUT else StepAction.IN)
        return false
      }
      expectedFunction = null
    }
    return true
  }

  // PSI is read under a read action. The frame position becomes a document offset (line start plus
  // column). The innermost enclosing element of the expected element's class must be the expected
  // element itself. The lineCount check keeps getLineStartOffset in range.
  private fun compareFunctions(expectedFunction: FunctionStepIntoVariant,
                               topFrame: CallFrame,
                               script: Script): Boolean {
    val file: VirtualFile?
    val element = expectedFunction.element as JSQualifiedNamedElement
    val document: Document?
    val token = ReadAction.start()
    try {
      if (!element.isValid) {
        return false
      }
      val psiFile = element.containingFile
      file = psiFile.virtualFile
      if (file == null) {
        return false
      }
      document = PsiDocumentManager.getInstance(psiFile.project).getDocument(psiFile)
      if (document == null || document.lineCount <= topFrame.line) {
        return false
      }
      val frameOffset = document.getLineStartOffset(topFrame.line) + topFrame.column
      if (element != PsiTreeUtil.getParentOfType(psiFile.findElementAt(frameOffset), element.javaClass, false)) {
        return false
      }
    }
    finally {
      token.finish()
    }

    // The element must also lie in the very file the VM script resolves to, compared at the
    // element's start line.
    val fileForScript = findFile(script)
    if (fileForScript != null) {
      // file and document are non-null here, because every path that leaves them null returned
      // inside the try.
      if (isScriptFileEquals(script, fileForScript, file!!, document!!.getLineNumber(element.node.startOffset))) {
        return true
      }
    }
    return false
  }

  // Lets subclasses decide a pause before the generic breakpoint matching. A non-null result
  // replaces hasBreakProblem, and a skipped one ends handling of the pause.
  protected open fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    return null
  }

  // The map is attached only if the script had none. Breakpoints whose locations changed are
  // removed and set again. The one breakpoint whose location equals the current paused frame, in
  // the actual break file, is not re-set; it is reported as the hit for this pause instead. Only
  // the first such match counts.
  fun sourceMapFound(map: SourceMap, script: Script?, scriptUrl: Url? = null, setPromises: MutableList<Promise<*>>? = null) {
    val reAddToSourceTabManager = script != null && script.sourceMap == null
    if (reAddToSourceTabManager) {
      script!!.sourceMap = map
    }

    // The manager returns each breakpoint whose locations the map changes, paired with the new
    // locations. An empty result returns at once, before the script is re-added to the source tab
    // manager below.
    val breakpoints = lineBreakpointManager.sourceMapFound(map, script, scriptUrl)
    if (breakpoints.isEmpty()) {
      return
    }

    val vm = vm
    val context = vm?.suspendContextManager?.context
    val frame = context?.topFrame
    var currentBreakpoint: XBreakpoint<*>? = null
    // A Ref is only needed when the caller collects the promises of the re-set breakpoints.
    val promiseRef: Ref<Promise<*>>? = if (setPromises == null) null else Ref<Promise<*>>()
    for (pair in breakpoints) {
      val breakpoint = pair.first
      val locations = pair.second
      if (currentBreakpoint == null && frame != null) {
        var someLocationMatched = false
        for (location in locations) {
          // A location matches only when both its line and its column equal the top frame's.
          if (frame.line == location.line && frame.column == location.column) {
            someLocationMatched = true
            break
          }
        }

        if (someLocationMatched) {
          val contextScript = context!!.script
          if (contextScript != null && isActualBreakFile(breakpoint, contextScript)) {
            currentBreakpoint = breakpoint
            // continue skips the remove-and-set below, so the breakpoint the VM is paused on keeps
            // its current VM registration.
            continue
          }
        }
      }

      // Every other affected breakpoint is removed and set again at its new locations. When the
      // caller collects promises, promiseRef receives the set promise.
      lineBreakpointManager.doRemoveBreakpoint(breakpoint)
      lineBreakpointManager.setBreakpoint(breakpoint, locations, promiseRef)
      if (promiseRef != null) {
        val promise = promiseRef.get()
        if (promise != null) {
          setPromises!!.add(promise)
        }
      }
    }

    if (currentBreakpoint != null) {
      val script = context!!.script
      processBreakpoint(context, currentBreakpoint!!, script!!)
    }

    // The script is removed and re-added so that the source tab manager sees its newly attached
    // map.
    if (reAddToSourceTabManager) {
      sourceTabManager.removeScript(script!!)
      sourceTabManager.addScript(script)
    }
  }

  // Wraps the VM context in a JavaScriptSuspendContext for this process and passes it to the
  // superclass breakpoint processing.
  internal fun processBreakpoint(suspendContext: SuspendContext<*>, breakpoint: XBreakpoint<*>, script: Script) {
    processBreakpoint(suspendContext, breakpoint, JavaScriptSuspendContext(this, suspendContext, script))
  }

  // Subclasses may report a URL here; the base class has none.
  open val currentLocationUrl: Url?
    get() = null

  // Only a remote-debugging finder holds URL mappings. When they change, cached URL-to-file
  // results are dropped and every breakpoint is updated, because both depend on the mappings.
  fun updateRemoteUrlMappings(mappings: List<RemoteUrlMappingBean>) {
    val finder = finder
    if (finder is RemoteDebuggingFileFinder) {
      if (finder.updateRemoteUrlMapping(mappings)) {
        urlToFileCache.clear()
        lineBreakpointManager.updateAllBreakpoints()
      }
    }
  }

  override fun runToPosition(position: XSourcePosition) {
    // The manager sets run-to-location breakpoints, which suspendedWithoutBreakpoint clears at the
    // next pause without a breakpoint.
    lineBreakpointManager.runToLocation(position)
  }

  override fun dispose() {
  }

  final override fun onViewSettingsChanged() {

  }

  final override fun onSteppingFiltersChanged() {

  }

  final override fun createTabLayouter(): XDebugTabLayouter {
    return layouter ?: JSDebugTabLayouter(this)
  }

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    leftToolbar.add(ToggleExceptionBreakpointAction())
  }

  // Computes the VM locations for an IDE line breakpoint. Mapped locations come from
  // getRawLocations over the file's remote URLs. When there are none, the result depends on the
  // meteor checks and on the finder's settings.
  fun getLocationsForBreakpoint(breakpoint: XLineBreakpoint<*>): List<Location> {
    val position = breakpoint.sourcePosition
    if (position == null) {
      // Without a source position, the stored file URL is used as the single location on the same
      // line. An unparsable URL gives no locations.
      return getBreakpointFileUrl(breakpoint.fileUrl)?.let { listOf(Location(it, breakpoint.line)) } ?: emptyList()
    }

    val file = position.file
    // With isFilesOnlyInLocalFileSystem set, a breakpoint in a non-local file gets no locations at
    // all.
    if (isFilesOnlyInLocalFileSystem && !file.isInLocalFileSystem) {
      return emptyList()
    }

    val urls = finder.getRemoteUrls(file)
    val locations = getRawLocations(this, urls, position)
    if (locations.isEmpty()) {
      // The manager is told the breakpoint has no source map before any of the fallbacks below is
      // tried.
      lineBreakpointManager.sourceMapNotFound(breakpoint)

      val finder = finder
      if (!isFilesOnlyInLocalFileSystem && finder is RemoteDebuggingFileFinder) {
        val parentFileFinder = finder.parent
        // An authority is known only when the remote finder's parent is a
        // DebuggableFileFinderImpl. Authorities served by the built-in web server skip the meteor
        // checks.
        val authority = if (parentFileFinder is DebuggableFileFinderImpl) parentFileFinder.authority else null

        if (!authority.isNullOrEmpty() && !JsFileUtil.isOnBuiltInWebServerByAuthority(authority!!)) {
          when (isMeteorClientScript(file)) {
            IsMeteorScriptAnswer.MAYBE_METEOR_CLIENT_SCRIPT -> {
              // For authority "localhost:3000" the pattern is "https?://localhost:3000/app/.+\.js"
              // followed by PATTERN_PARAMETERS_POSTFIX.
              lineBreakpointManager.setMeteorAnyClientScriptBreakpointIfNeed("https?://" + authority + "/app/.+\\.js" + PATTERN_PARAMETERS_POSTFIX)
              // A possible client script gets one shared pattern breakpoint for any client script
              // instead of per-file locations. A server script gets no locations at all.
              return emptyList()
            }
            IsMeteorScriptAnswer.METEOR_SERVER_SCRIPT -> {
              return emptyList()
            }
            else -> {}
          }
        }
      }

      // With no mapped locations, the breakpoint falls back to every remote URL of the file at the
      // same line, unless the finder allows only source-mapped breakpoints there.
      return if (finder.isOnlySourceMappedBreakpoints(file)) {
        emptyList<Location>()
      }
      else {
        val destination = SmartList<Location>()
        for (url in urls) {
          destination.add(Location(url, position.line))
        }
        destination
      }
    }
    else if (locations.size == 1) {
      // A single mapped location drops its column, so the breakpoint covers the whole line.
      return listOf(locations.first().withoutColumn())
    }
    else {
      return locations
    }
  }

  // Walks up from the file's directory; the nearest directory holding ".meteor" decides, and one
  // named "server" below it marks a server script. The project base dir is checked only when it is the
  // file's direct parent. Reaching the root gives NOT_A_METEOR_SCRIPT.
  private fun isMeteorClientScript(file: VirtualFile): IsMeteorScriptAnswer {
    val projectBaseDir = session.project.baseDir
    var parent = file.parent ?: return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
    var underServer = false

    // For example, with .meteor in base/app and a file at base/app/server/a.js, the walk visits
    // server first, which sets underServer. It then reaches app, finds .meteor and answers
    // METEOR_SERVER_SCRIPT.
    do {
      if (parent.findChild(".meteor") != null) {
        return if (underServer) IsMeteorScriptAnswer.METEOR_SERVER_SCRIPT else IsMeteorScriptAnswer.MAYBE_METEOR_CLIENT_SCRIPT
      }
      underServer = underServer || StringUtil.equals(parent.nameSequence, "server")

      parent = parent.parent ?: return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
    }
    while (parent != projectBaseDir)
    return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
  }

  // Parses the breakpoint's stored IDE URL. Subclasses may parse it differently, and a null result
  // gives the breakpoint no locations.
  protected open fun getBreakpointFileUrl(ideaUrl: String) = Urls.parseFromIdea(ideaUrl)

  // Lookup by name is allowed only for scripts without a source map.
  fun findFile(script: Script) = findFile(script.url, script.sourceMap == null)

  // Turns a raw script position into a source position. Without a source map, the script's own
  // file is used at the raw coordinates. With one, the mapping at the position, or on the previous
  // line, picks the source file and its line and column.
  fun getSourceInfo(rawFunctionName: String?, script: Script, line: Int, column: Int): SourceInfo? {
    val sourceMap = script.sourceMap
    if (sourceMap == null) {
      val file = findFileOrRemoteFile(script)
      return if (file == null) null else createSourceInfo(null, rawFunctionName, file, line, column)
    }

    // A column of -1 means unknown and is looked up as column 0.
    var mapping: MappingEntry? = sourceMap.mappings.get(line, if (column == -1) 0 else column)
    if (mapping == null) {
      // no mapping on this line, fall back to the previous one
      mapping = sourceMap.mappings.get(line - 1, if (column == -1) 0 else column)
    }

    // A source index of -1 means the mapping names no source, so the generated script position is
    // used.
    val sourceIndex = mapping?.source ?: -1
    if (sourceIndex == -1) {
      return createSourceInfo(null, rawFunctionName, findFileOrRemoteFile(script), line, column)
    }

    // getSource gives the resolved URL of the mapping's source, or null when it has none.
    val source = sourceMap.sourceResolver.getSource(mapping!!)

    // Resolution order: resolved source URL, then the map's local file path, then the raw source
    // relative to the script's directory when it starts with '.', or a VFS lookup by URL. After
    // that comes the embedded source content as an in-memory file.
    var file = if (source == null) null else findFile(source)
    if (file == null) {
      val localFilePath = sourceMap.sourceResolver.getLocalFilePath(mapping)
      if (localFilePath == null) {
        val rawSource = sourceMap.sourceResolver.getRawSource(mapping)
        // For example, the raw source "./lib/a.js" is looked up relative to the directory of the
        // script's own file.
        if (rawSource?.firstOrNull() == '.') {
          file = findFile(script)?.parent?.findFileByRelativePath(rawSource!!)
        }
        else if (source != null) {
          file = VirtualFileManager.getInstance().findFileByUrl(source.toExternalForm())
        }
      }
      else {
        file = LocalFileFinder.findFile(localFilePath)
      }

      if (file == null) {
        val sourceContent = sourceMap.sourceResolver.getSourceContent(mapping)
        if (sourceContent == null) {
          LOG.warn("Cannot find source file " + source + ", script " + script.url)

          // Last resort: the remote script file, with generated rather than mapped coordinates.
          val file = Scripts.findRemoteFile(script, script.url)
          return if (file == null) null else createSourceInfo(null, rawFunctionName, file, line, column)
        }
        else {
          // The embedded content becomes a file created by Scripts.createFile for this source and
          // source index.
          file = Scripts.createFile(source!!, script, sourceContent, sourceIndex)
        }
      }
    }

    // Line and column come from the mapping. The mapping's name, when present, replaces the
    // runtime function name.
    return createSourceInfo(mapping.name, rawFunctionName, file, mapping.sourceLine, mapping.sourceColumn)
  }

  // The cached or finder lookup comes first, then a remote file for the script URL.
  private fun findFileOrRemoteFile(script: Script): VirtualFile? {
    var file = findFile(script)
    if (file == null) {
      file = Scripts.findRemoteFile(script, script.url)
    }
    return file
  }

  private fun createSourceInfo(sourceFunctionName: String?, rawFunctionName: String?,
                               file: VirtualFile?, sourceLine: Int, sourceColumn: Int): SourceInfo {
    // A remote file whose download failed is refreshed asynchronously, so a later lookup can
    // succeed.
    if (file is HttpVirtualFile) {
      val fileInfo = file.fileInfo
      if (fileInfo?.state === RemoteFileState.ERROR_OCCURRED) {
        file.refresh(true, false)
      }
    }

    // The name from the source map wins over the runtime function name.
    return SourceInfo.create(sourceFunctionName ?: rawFunctionName?.let { normalizeMemberName(it) }, file, sourceLine, sourceColumn)!!
  }

  // The first extension that returns a name wins. Otherwise "(anonymous function)" becomes an
  // empty name.
  fun normalizeMemberName(name: String): String {
    var s: String? = null
    for (debugAware in JavaScriptDebugAware.EP_NAME.extensions) {
      val result = debugAware.normalizeMemberName(name)
      if (result != null) {
        s = result
        break
      }
    }

    if (s == null) {
      // Only the exact runtime text "(anonymous function)" becomes empty. Any other name goes
      // through the subclass hook, which by default returns it unchanged.
      s = if ("(anonymous function)" == name) "" else normalizeMemberNameIfNotProcessedByDebugAware(name)
    }
    return s
  }

  protected open fun normalizeMemberNameIfNotProcessedByDebugAware(name: String) = name

  // Falls back to a VFS lookup by the URL's external form when the finder finds nothing. That
  // fallback result is not cached.
  fun findFileOrAny(url: Url): VirtualFile? {
    var file = findFile(url)
    if (file == null) {
      file = VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm())
    }
    return file
  }

  var isElementsInspectorEnabled = false

  // Empty, blob: and javascript: URLs are ignored. Data URIs are cached by script URL, and other
  // maps by URL canonicalized against the script URL. Only a newly decoded map is returned, so the
  // caller runs sourceMapFound once per map. A preloaded map is still attached.
  protected open fun findSourceMapBeforeAdd(script: Script, sourceMapUrl: String?): SourceMap? {
    if (sourceMapUrl == null || sourceMapUrl.isEmpty() || sourceMapUrl.startsWith("blob:") || sourceMapUrl.startsWith("javascript:")) {
      return null
    }

    var newSourceMap: SourceMap? = null
    var sourceMap: SourceMap?
    if (URLUtil.isDataUri(sourceMapUrl)) {
      sourceMap = preloadedSourceMaps.getByScript(script.url)
      if (sourceMap == null) {
        sourceMap = decodeSourceMap(null, loadFromDataUri(sourceMapUrl, script.url, session), script)
        newSourceMap = sourceMap
      }
    }
    else {
      // A relative map URL is resolved against the script URL before the preloaded list is
      // consulted.
      val parsedUrl = canonicalizeUrl(sourceMapUrl, script.url)
      sourceMap = preloadedSourceMaps.get(parsedUrl)
      if (sourceMap == null) {
        sourceMap = decodeSourceMap(null, loadSourceMapData(parsedUrl), script)
        newSourceMap = sourceMap
      }
    }

    if (sourceMap != null) {
      script.sourceMap = sourceMap
    }

    return newSourceMap
  }

  // Two scripts count as one when they resolve to the same or the same canonical file. With a
  // source map, mapped source lines are compared instead of raw lines.
  private fun sameSourceLine(location1: CallFrame?, location2: CallFrame?): Boolean {
    if (location1 == null || location2 == null) {
      return false
    }

    val scriptManager = vm!!.scriptManager
    val script1 = scriptManager.getScript(location1)
    if (script1 == null) {
      return false
    }

    val script2 = scriptManager.getScript(location2)
    if (script2 == null) {
      return false
    }

    if (script1 !== script2) {
      val file1 = findFile(script1) ?: return false
      val file2 = findFile(script2) ?: return false
      if (file1 != file2 && file1.canonicalFile != file2.canonicalFile) {
        return false
      }
    }

    val line1 = location1.line
    val line2 = location2.line
    val sourceMap = script1.sourceMap
    if (sourceMap != null) {
      // For example, raw positions (0, 10) and (0, 250) on one minified line can map to two
      // different source lines, which counts as a line change.
      return (sourceMap.getSourceLineByRawLocation(line1, location1.column) == sourceMap.getSourceLineByRawLocation(line2, location2.column))
    }
    else {
      return line1 == line2
    }
  }

  // Run-to-cursor hits return null, so they suspend normally. The first IDE breakpoint whose file
  // really matches the script becomes the synthetic hit. With VM hits that match nothing, or with
  // unresolved hits, the break is resumed and skipped unless a step is in progress.
  private fun hasBreakProblem(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    val vmBreakpoints = context.breakpointsHit
    if (!vmBreakpoints.isEmpty()) {
      if (lineBreakpointManager.isRunToCursorBreakpoints(vmBreakpoints)) {
        return null
      }

      for (vmBreakpoint in vmBreakpoints) {
        for (lineBreakpoint in lineBreakpointManager.findBreakpoints(vmBreakpoint)) {
          if (isActualBreakFile(lineBreakpoint, script)) {
            return SyntheticSuspendBreakpointInfo(lineBreakpoint)
          }
        }
      }
    }
    else if (!context.hasUnresolvedBreakpointsHit) {
      return null
    }

    // A non-null lastStep means a step is running, so the pause is kept and shown as a step stop
    // instead of being skipped.
    if (lastStep == null) {
      // no matching IDE breakpoint and not stepping: skip this break
      resume()
      return SyntheticSuspendBreakpointInfo.SKIP
    }

    return null
  }

  // Stepping filters see the decoded URL without parameters and are not applied to VM-scheme
  // scripts.
  private fun isSteppingAllowed(script: Script): Boolean {
    val url = script.url
    if (VM_SCHEME != url.scheme) {
      val steppingFilters = JavaScriptDebuggerSettings.getInstance().computedSteppingFilters
      if (!steppingFilters.isEmpty()) {
        val urlAsString = url.trimParameters().toDecodedForm()
        for (fileNameMatcher in steppingFilters) {
          if (fileNameMatcher.accept(urlAsString)) {
            return false
          }
        }
      }
    }
    // disableDoNotStepIntoLibraries, set when a breakpoint is hit in library code, lets stepping
    // go on inside libraries despite the setting.
    return disableDoNotStepIntoLibraries || checkLibraryStepCondition(script)
  }

  private fun checkLibraryStepCondition(script: Script): Boolean {
    // Stepping is allowed unless the library-skipping setting is on and the script resolves to a
    // library file.
    return !JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode || !isLibraryFile(script)
  }

  // No source position means there is nothing to contradict, so the answer is true. The answer is
  // also true when the script cannot be resolved to a file, except for a local breakpoint file
  // when the script's map lists a local source.
  private fun isActualBreakFile(breakpoint: XBreakpoint<*>, script: Script): Boolean {
    val sourcePosition = breakpoint.sourcePosition
    if (sourcePosition == null) {
      return true
    }

    val ideBreakpointFile = sourcePosition.file
    if (ideBreakpointFile.isInLocalFileSystem) {
      val sourceMap = script.sourceMap
      if (sourceMap != null) {
        val sourceResolver = sourceMap.sourceResolver
        // A local breakpoint file that the script's map lists as a source counts as the break file
        // directly.
        if (sourceResolver.findByFile(sourceMap, ideBreakpointFile) != null) {
          return true
        }
      }
    }

    val file = findFile(script)
    if (file != null) {
      return isScriptFileEquals(script, file, ideBreakpointFile, sourcePosition.line)
    }
    else if (ideBreakpointFile.isInLocalFileSystem) {
      val sourceMap = script.sourceMap
      if (sourceMap != null) {
        for (source in sourceMap.sources) {
          // A single local source in the map is enough to decide that the script did not come from
          // this breakpoint's file.
          if (source.isInLocalFileSystem) {
            return false
          }
        }

      }
    }
    return true
  }

  // A match through canonical files caches the IDE file for the script URL, so later lookups
  // return it directly. The URL checks ignore query parameters and follow the file system's case
  // sensitivity.
  private fun isScriptFileEquals(script: Script, fileForScript: VirtualFile, expectedFile: VirtualFile, expectedLine: Int): Boolean {
    if (fileForScript == expectedFile) {
      return true
    }

    val scriptUrl = script.url
    if (fileForScript == expectedFile.canonicalFile || expectedFile == fileForScript.canonicalFile) {
      urlToFileCache.put(scriptUrl, expectedFile)
      return true
    }
    else {
      val expectedIdeUrls = finder.getRemoteUrls(expectedFile)
      if (Urls.equalsIgnoreParameters(scriptUrl, expectedIdeUrls, SystemInfoRt.isFileSystemCaseSensitive)) {
        return true
      }

      // Last, the script URL is compared with the raw locations that the expected file maps to at
      // expectedLine.
      for (rawLocation in getRawLocations(this, expectedIdeUrls, expectedFile, expectedLine)) {
        if (Urls.equals(rawLocation.url, scriptUrl, SystemInfoRt.isFileSystemCaseSensitive, true)) {
          return true
        }
      }
      return false
    }
  }

  protected open fun isLibraryFile(script: Script): Boolean {
    return isLibraryFile(script, null)
  }

  // Native scripts are always library code. A file outside content counts only when the script has
  // no source map. During indexing (IndexNotReadyException) the answer is false.
  internal fun isLibraryFile(script: Script?, file: VirtualFile?): Boolean {
    if (script != null && script.type == Script.Type.NATIVE) {
      return true
    }

    // The file is looked up from the script only when no file is passed in.
    val file1 = if (file == null && script != null) findFile(script) else file
    if (file1 != null) {
      val token = ReadAction.start()
      try {
        val fileIndex = ProjectRootManager.getInstance(session.project).fileIndex
        // For example, a source-mapped script whose file lies outside content is not library code,
        // unless the index marks the file as library source or classes.
        return (fileIndex.isInLibrarySource(file1) || fileIndex.isInLibraryClasses(file1) ||
                !fileIndex.isInContent(file1) && (script == null || script.sourceMap == null))
      }
      catch (ignored: IndexNotReadyException) {
      }
      finally {
        token.finish()
      }
    }
    return false
  }

  // Shows a pause that no breakpoint caused. The overlay is set, run-to-location breakpoints are
  // dropped, and the session moves to the position.
  protected open fun suspendedWithoutBreakpoint(context: SuspendContext<*>, script: Script, lastStep: StepAction?) {
    setOverlay()
    lineBreakpointManager.clearRunToLocationBreakpoints()
    session.positionReached(JavaScriptSuspendContext(this, context, script))
  }

  // Without data, the map is read from its local path or, for remote URLs, from the sibling
  // "<script file>.map". A missing file or an IO error gives null.
  fun decodeSourceMap(sourceMapUrl: Url?, sourceMapData: CharSequence?, script: Script): SourceMap? {
    var sourceMapData = sourceMapData
    if (sourceMapData == null) {
      if (sourceMapUrl == null) {
        return null
      }

      val virtualFile: VirtualFile?
      if (sourceMapUrl.isInLocalFileSystem) {
        virtualFile = LocalFileFinder.findFile(sourceMapUrl.path)
      }
      else {
        val file = findFile(script)
        virtualFile = file?.let { it.parent.findChild(it.name + ".map") }
      }

      if (virtualFile == null) {
        LOG.info("Cannot find source map $sourceMapUrl")
        return null
      }

      try {
        sourceMapData = virtualFile.loadFile()
      }
      catch (e: IOException) {
        LOG.error(e)
        return null
      }

    }

    // The map URL, or the script URL when there is none, is the base for resolving relative source
    // URLs and is treated as a file URL.
    return decodeSourceMap(sourceMapData!!, sourceMapUrl ?: script.url, true, script)
  }

  // Malformed JSON is only warned about. Any other failure is logged with the map text attached.
  fun decodeSourceMap(sourceMapData: CharSequence, baseUrl: Url, baseUrlIsFile: Boolean, script: Script? = null): SourceMap? {
    try {
      // The decoder calls the resolver factory with the map's source URLs and contents.
      return org.jetbrains.debugger.sourcemap.decodeSourceMap(sourceMapData) { sourceUrls, sourceContents ->
        createSourceMapSourceResolver(sourceUrls, sourceContents, baseUrl, baseUrlIsFile, script)
      }
    }
    catch (e: JsonParseException) {
      LOG.warn("Cannot decode sourcemap " + baseUrl, e)
    }
    catch (e: Throwable) {
      LOG.error(LogMessageEx.createEvent("Cannot decode sourcemap " + baseUrl,
                                         ExceptionUtil.getThrowableText(e),
                                         AttachmentFactory.createAttachment(LightVirtualFile(sourceMapData.toString()))))
    }

    return null
  }

  // Each source URL is canonicalized against the base URL. With a script, a project file is
  // preferred and the canonical URL is kept when none is found.
  protected open fun createSourceMapSourceResolver(sourceUrls: List<String>, sourceContents: MutableList<String>?, baseUrl: Url,
                                                   baseUrlIsFile: Boolean, script: Script?): SourceResolver {
    val result = Array(sourceUrls.size) { i ->
      val sourceUrl = sourceUrls[i]
      val url = canonicalizeUrl(sourceUrl, baseUrl, isFilesOnlyInLocalFileSystem, baseUrlIsFile)
      if (script == null) url
      else resolveFileBySourceUrl(session.project, url, sourceContents?.get(i)) ?: url
    }
    // The resolver keeps raw URLs, resolved URLs and contents in the same index order.
    return SourceResolver(sourceUrls, result, sourceContents)
  }

  // Lets subclasses add console filters. It is called only when the console is attached to a real
  // process handler.
  protected open fun configureConsoleFilers(console: ConsoleView) {
  }

  override fun createConsole(): ExecutionConsole {
    // A console supplied by the execution result wins over the REPL console.
    return executionResult?.executionConsole ?: createLanguageConsoleView()
  }

  private fun createLanguageConsoleView(): ConsoleView {
    val processHandler = realProcessHandler
    val consoleExecuteActionHandler = JavaScriptDebuggerConsoleExecuteActionHandler(this)
    // The REPL accepts commands only while checkCanPerformCommands is true, and it gets a stdin
    // state key only when there is a real process handler.
    val console = LanguageConsoleBuilder()
      .executionEnabled(Condition<LanguageConsoleView> { checkCanPerformCommands() })
      .initActions(consoleExecuteActionHandler, "js-debugger-repl")
      .gutterContentProvider(gutterContentProvider)
      .psiFileFactory(PairFunction<VirtualFile, Project, PsiFile> { file, project -> PsiManager.getInstance(project).findFile(file) })
      .processInputStateKey(if (processHandler == null) null else "js.debugger.console.stdin")
      .build(session.project, JavaScriptFileType.INSTANCE.language)
    if (processHandler != null) {
      configureConsoleFilers(console)
      console.attachToProcess(processHandler)
    }
    return console
  }

  // A script id wins. A null or empty id falls back to lookup by URL.
  fun getSourceInfo(scriptId: String?, scriptUrl: String, functionName: String?, line: Int, column: Int): SourceInfo? {
    val scriptManager = vm!!.scriptManager
    val script = (if (scriptId == null || scriptId.isEmpty()) null else scriptManager.findScriptById(scriptId)) ?: scriptManager.findScriptByUrl(scriptUrl)
    return if (script == null) null else getSourceInfo(functionName, script, line, column)
  }

  // When no frame evaluator exists (not suspended), the global evaluator is used if commands can
  // run.
  override fun getEvaluator(): XDebuggerEvaluator? {
    val evaluator = super.getEvaluator()
    return if (evaluator == null && checkCanPerformCommands()) globalEvaluator else evaluator
  }

  internal val globalEvaluator: GlobalEvaluator
    get() {
      if (globalEvaluatorInstance == null) {
        globalEvaluatorInstance = GlobalEvaluator(debuggerViewSupport)
      }
      return globalEvaluatorInstance!!
    }

  fun consoleCleared() {
    // Clearing the console drops the stored offset ranges, which would otherwise point at text no
    // longer shown.
    globalEvaluatorInstance?.values?.clear()
  }

  // Lets subclasses give a language hint for a breakpoint location; the base gives none.
  open fun getBreakpointLanguageHint(breakpoint: XLineBreakpoint<*>?, location: Location): String? {
    return null
  }

  // Hitting the any-first-line breakpoint is a chance to load the script's source map. If it is
  // the only hit, execution resumes and the break is skipped. Otherwise null lets the other hits
  // be processed.
  protected fun processAnyFirstLineBreakpoint(context: SuspendContext<*>,
                                              script: Script,
                                              findSourceMap: ((Script) -> Unit)? = null
  ): SyntheticSuspendBreakpointInfo? {
    for (breakpoint in context.breakpointsHit) {
      if (lineBreakpointManager.isAnyFirstLineBreakpoint(breakpoint)) {
        // The source map lookup runs only when the script has no map yet and a lookup callback was
        // given.
        if (script.sourceMap == null && findSourceMap != null) {
          findSourceMap.invoke(script)
        }

        if (context.breakpointsHit.size == 1) {
          // the first-line breakpoint is the only one hit, so don't stop
          resume()
          return SyntheticSuspendBreakpointInfo.SKIP
        }
        // Only the first any-first-line breakpoint among the hits is considered.
        break
      }
    }
    return null
  }

  // Receives VM events from the connection and routes them to the session, the source tab manager
  // and the breakpoint logic of the enclosing process.
  inner class MyDebugEventListener : DebugEventAdapter() {
    val debugProcess: JavaScriptDebugProcess<*> get() = this@JavaScriptDebugProcess

    override fun errorOccurred(errorMessage: String) = session.reportError(errorMessage)

    override fun scriptsCleared() = sourceTabManager.clear()

    /**
     * The source map is resolved before the script is added, so the tab manager already sees
     * mapped sources.
     */
    override fun scriptAdded(script: Script, sourceMapUrl: String?) {
      val newSourceMap = findSourceMapBeforeAdd(script, sourceMapUrl)
      if (newSourceMap != null) {
        sourceMapFound(newSourceMap, script)
      }

      sourceTabManager.addScript(script)
    }

    override fun scriptRemoved(script: Script) = sourceTabManager.removeScript(script)

    /**
     * Decides what a VM pause becomes. A pause without a script is shown at once, and an exception
     * pause goes through the exception breakpoint handler. Otherwise the smart-step check,
     * synthetic suspends and break problems may skip or continue the pause, and the step state may
     * repeat the step. Only then is the pause shown, with or without a breakpoint.
     */
    override fun suspended(context: SuspendContext<out CallFrame>) {
      val script = context.script
      if (script == null) {
        setOverlay()
        session.positionReached(JavaScriptSuspendContext(this@JavaScriptDebugProcess, context, null))
        return
      }

      // An exception in library code is resumed when library skipping is on. Otherwise the
      // matching exception breakpoint is found asynchronously, and none found means resume.
      if (context.state === SuspendState.EXCEPTION) {
        if (!checkLibraryStepCondition(script)) {
          resume()
          return
        }

        // The handler's promise is asserted non-null, and a rejection is reported through the
        // session.
        exceptionBreakpointHandler.findBreakpoint(context.exceptionData)!!
          .done { breakpoint ->
            if (breakpoint == null) {
              resume()
            }
            else {
              processBreakpoint(context, breakpoint, script)
            }
          }
          .rejected(session.rejectedErrorReporter())
        return
      }

      // A false result means the VM was already continued toward the smart-step target.
      if (!processStepIntoFunction(context, script)) {
        return
      }

      var syntheticSuspend = getSyntheticSuspend(context, script)
      if (syntheticSuspend == null) {
        syntheticSuspend = hasBreakProblem(context, script)
      }
      // A skipped result means the pause was already resumed.
      if (syntheticSuspend != null && syntheticSuspend.isSkipped) {
        return
      }

      // Hitting a breakpoint ends any step in progress, so the step state is cleared before the
      // checks below.
      val breakpoint = syntheticSuspend?.breakpoint
      if (breakpoint != null) {
        lastStep = null
        lastCallFrame = null
      }

      // The local copy holds null when a breakpoint cleared the step state above.
      val lastStep = lastStep
      if (lastStep != null) {
        // Native scripts are skipped while stepping unless the registry key is turned off; the
        // default is on.
        if (script.type === Script.Type.NATIVE && Registry.`is`("js.debugger.skip.native.scripts", true)) {
          LOG.info("Skip break because native script " + script.url)
          resume()
          return
        }
        else if (!isForceStep && !isSteppingAllowed(script)) {
          LOG.info("Continue ($lastStep), stepping is not allowed in to ${script.url.toDecodedForm()}")
          continueVm(lastStep)
          return
        }

        // lastCallFrame, inherited from the superclass, is the frame compared against, and it is
        // moved forward each time a step is repeated.
        if (lastCallFrame != null) {
          if (lastStep == StepAction.IN || lastStep == StepAction.OVER) {
            // A step that stays on the same source line (for example, several statements on one
            // mapped line) is repeated until the line changes.
            if (Registry.`is`("js.debugger.step.over.skip.same.line", true) && sameSourceLine(lastCallFrame, context.topFrame)) {
              lastCallFrame = context.topFrame
              continueVm(lastStep)
              return
            }
            else {
              // Leaving the line ends the repeat, and a forced step no longer bypasses the
              // stepping filters.
              lastCallFrame = null
              isForceStep = false
            }
          }
          else if (!isVmStepOutCorrect && lastStep == StepAction.OUT) {
            val topFrame = context.topFrame
            // still in the same function after step out: step out again
            if (lastCallFrame!!.functionName == topFrame?.functionName) {
              lastCallFrame = context.topFrame
              continueVm(lastStep)
              return
            }
          }
        }
      }
      else if (breakpoint != null) {
        if (JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
          // A break inside library code turns off library skipping, so stepping from there stays
          // in the library.
          disableDoNotStepIntoLibraries = isLibraryFile(script)
        }
      }

      if (breakpoint == null) {
        suspendedWithoutBreakpoint(context, script, lastStep)
      }
      else {
        // The breakpoint is shown as verified because the VM actually stopped on it.
        session.updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_verified_breakpoint, null)
        var topFrameSourceInfo: SourceInfo? = null
        val sourceMap = script.sourceMap
        if (sourceMap != null) {
          val scriptFile = findFile(script)
          // The breakpoint sits in the generated script itself, not in one of its mapped sources.
          // Source info is taken from the raw top frame so the pause is shown in that file.
          if (scriptFile != null && scriptFile == breakpoint.sourcePosition?.file && !sourceMap.sources.contains(script.url)) {
            val topFrame = context.topFrame
            if (topFrame != null) {
              topFrameSourceInfo = createSourceInfo(null, topFrame.functionName, scriptFile, topFrame.line, topFrame.column)
            }
          }
        }

        processBreakpoint(context, breakpoint, JavaScriptSuspendContext(this@JavaScriptDebugProcess, context, script, topFrameSourceInfo))
      }
    }

    override fun disconnected() {
      // An unexpected disconnect closes the connection with DISCONNECTED status.
      connection.close("Process disconnected unexpectedly", ConnectionStatus.DISCONNECTED)
    }

    override fun resumed() {
      LOG.debug("Session resumed")
      // A resume on the VM side is mirrored in the IDE session.
      session.resume()
    }
  }
}
