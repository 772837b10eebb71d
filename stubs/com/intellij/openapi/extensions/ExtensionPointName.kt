// Stands in for the IDE's extension points: the extensions every META-INF/plugin.xml registers, plus those a test adds.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T>(val name: String) {
  val extensions: List<T> get() = PluginXml.extensions(name)

  fun registerExtension(extension: T) {
    PluginXml.extensions<T>(name).add(extension)
  }

  fun unregisterExtension(extension: T) {
    PluginXml.extensions<T>(name).remove(extension)
  }
}

// <extensions defaultExtensionNs="NS"><tag implementation="class"/> gives extension point "NS.tag"; <action id class/> an action.
internal object PluginXml {
  private val extensionClasses = HashMap<String, MutableList<String>>()
  val actionClasses = HashMap<String, String>()
  private val instances = HashMap<String, MutableList<Any?>>()

  init {
    for (url in javaClass.classLoader.getResources("META-INF/plugin.xml")) {
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      for (group in document.getElementsByTagName("extensions").elements()) {
        for (child in group.childNodes.elements()) {
          // Only the implementation attribute is read, and order, id and other attributes are
          // ignored, so extensions come in file and classpath order; the IDE sorts them by their
          // order attribute.
          extensionClasses.getOrPut(group.getAttribute("defaultExtensionNs") + "." + child.tagName) { ArrayList() }.add(child.getAttribute("implementation"))
        }
      }
      for (action in document.getElementsByTagName("action").elements()) actionClasses[action.getAttribute("id")] = action.getAttribute("class")
    }
  }

  private fun NodeList.elements() = (0 until length).map { item(it) }.filterIsInstance<Element>()

  fun newInstance(className: String): Any =
    Class.forName(className, true, javaClass.classLoader).getDeclaredConstructor().apply { isAccessible = true }.newInstance()

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun <T> extensions(name: String) = instances.getOrPut(name) {
    CopyOnWriteArrayList(extensionClasses[name].orEmpty().mapNotNull {
      try {
        newInstance(it)
      }
      catch (e: Exception) {
        Logger.getInstance(ExtensionPointName::class.java).error("Cannot create extension $it", e)
        null
      }
    })
  } as MutableList<T>
}
