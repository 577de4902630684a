/*
 * Tests Activator.ensureBootDelegation against a BundleContext proxy that answers fixed properties
 * and a temporary Karaf base folder, with closingDialogs recording and closing any dialogs it
 * opens. When packages are missing, they are expected in etc/custom.properties, with a false
 * result and a single restart prompt. A complete delegation must return true, show nothing and
 * leave the file as it was. A missing file must instead produce a help dialog and no file.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.io.{File, FileInputStream}
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.file.Files
import java.util.Properties

import com.dalvera.TestSupport.closingDialogs
import org.cytoscape.application.swing.CySwingApplication
import org.cytoscape.util.swing.OpenBrowser
import org.junit.Assert._
import org.junit.Test
import org.osgi.framework.BundleContext

class BootDelegationTest {
  private val swingApp = new CySwingApplication { def getJFrame = null }
  private val browser = new OpenBrowser { def openURL(url: String) = false }
  private val key = Activator.keyBootDelegation

  /** A context with this delegation value and a Cytoscape folder whose etc/custom.properties holds props (none if null). */
  private def context(delegation: String, props: String): (BundleContext, File) = {
    val base = Files.createTempDirectory("karaf").toFile
    val file = new File(base, "etc/custom.properties")
    if (props != null) { file.getParentFile.mkdirs(); Files.write(file.toPath, props.getBytes) }
    val values = Map("karaf.base" -> base.getPath, key -> delegation, "org.osgi.framework.os.name" -> "Linux")
    (Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[BundleContext]), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
        // Only getProperty is answered, from values; every other method returns null, and an
        // unknown key also gives null, just as an unset property would.
        if (m.getName == "getProperty") values.get(args(0).toString).orNull else null
    }).asInstanceOf[BundleContext], file)
  }

  /**
   * waitMs lets a dialog that appears just after ensureBootDelegation returns still be captured;
   * success cases pass a shorter wait.
   */
  private def ensure(ctx: BundleContext, waitMs: Long) = closingDialogs(waitMs)(Activator.ensureBootDelegation(ctx, swingApp, browser))

  @Test def missingDelegationIsAddedToCustomPropertiesAndRestartAsked(): Unit = {
    // The delegation already names org.netbeans.*, so the missing packages must be appended to it,
    // and the unrelated start-level line must survive the rewrite.
    val (ctx, file) = context("org.netbeans.*", s"karaf.startlevel.bundle=200\n$key=org.netbeans.*\n")
    val (ok, shown) = ensure(ctx, 5000)
    assertFalse(ok)
    val props = new Properties
    props.load(new FileInputStream(file))
    assertEquals("org.netbeans.*,sun.*,com.sun.*", props.getProperty(key))
    assertEquals("200", props.getProperty("karaf.startlevel.bundle"))
    assertEquals(1, shown.size)
    for (s <- Seq("sun.*, com.sun.*", file.getPath, "Please restart Cytoscape")) assertTrue(shown.head, shown.head.contains(s))
  }

  @Test def completeDelegationTouchesNothingAndUnwritableFileShowsHelp(): Unit = {
    val (ctx, file) = context("org.netbeans.*,sun.*,com.sun.*", s"$key=x\n")
    assertEquals((true, Nil), ensure(ctx, 1000))
    assertEquals(s"$key=x\n", new String(Files.readAllBytes(file.toPath)))

    // Passing null for props means neither etc nor custom.properties is created, and only
    // com.sun.* is missing from sun.*.
    val (noFileCtx, noFile) = context("sun.*", null)
    val (ok, shown) = ensure(noFileCtx, 5000)
    assertFalse(ok)
    assertFalse(noFile.exists)
    val help = shown.mkString.replaceAll("\\s+", " ")
    for (s <- Seq("failed to add missing package property", "com.sun.*", noFile.getPath)) assertTrue(help, help.contains(s))
  }

  @Test def unsetDelegationIsAddedAlone(): Unit = {
    // A null delegation makes the key read as unset, so the written value holds just the two
    // packages.
    val (ctx, file) = context(null, "karaf.startlevel.bundle=200\n")
    assertFalse(ensure(ctx, 5000)._1)
    val props = new Properties
    props.load(new FileInputStream(file))
    assertEquals("sun.*,com.sun.*", props.getProperty(key))
  }
}
