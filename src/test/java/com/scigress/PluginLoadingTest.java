/*
 * Checks two plug-in paths. One loads an engine jar from Plugins/Tabulator under an install root,
 * where the engine is listed but not handed out. The other merges a plug-in's procedure index into
 * an existing dom4j document. Each test builds only the jar or XML it needs inside a
 * TemporaryFolder.
 */
package com.scigress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvefen.plugin.EngineInfo;
import com.dalvefen.plugin.PluginManager;
import com.dalvefen.plugin.PluginProcedures;

/** The program loads plug-ins from its install folder; the licence refuses the engines it finds. */
public class PluginLoadingTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsEngineFromPluginFolderBehindLicence() throws Exception {
    File folder = tmp.newFolder("Plugins", "Tabulator");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The jar holds only a manifest, whose Plugin-Class attribute names the engine class.
    manifest.getMainAttributes().putValue("Plugin-Class", "com.dalvefen.plugin.TabulatorEngine");
    new JarOutputStream(new FileOutputStream(new File(folder, "Tabulator.jar")), manifest).close();

    CACheApplication application = new CACheApplication();
    // The root passed here holds Plugins/Tabulator/Tabulator.jar, and loadPlugins is expected to
    // return an empty result.
    assertTrue(application.loadPlugins(tmp.getRoot()).isEmpty());

    PluginManager manager = PluginManager.getInstance();
    boolean listed = false;
    // getEnginesInfo(true) must list Tabulator, while getEnginesInfo(false) lists none and
    // getEngine gives null.
    for (EngineInfo info : manager.getEnginesInfo(true))
      listed |= info.getEngineName().equals("Tabulator");
    assertTrue(listed);
    assertEquals(0, manager.getEnginesInfo(false).length);
    assertNull(manager.getEngine("Tabulator"));
    assertEquals(folder.getAbsoluteFile(), manager.getPluginFolder(com.scigress.install.KnownEngines.TABULATOR));
  }

  /** a plug-in's index merges its procedure into the category and property of the same name, past one without */
  @Test
  public void pluginIndexMergesPastAnElementWithoutName() throws Exception {
    File procedures = tmp.newFolder("DGauss", "Procedures");
    // The plug-in's own index has an Energy category whose energy property holds DGauss_Energy.
    Files.write(new File(procedures, "WS_DGauss.xml").toPath(), List.of("<procedures><category name=\"Energy\">",
        "<property name=\"energy\"><procedure id=\"DGauss_Energy\"/></property></category></procedures>"));
    Document index = DocumentHelper.parseText("<procedures><category name=\"Energy\"><property name=\"energy\">"
        + "<procedure id=\"MOG_Energy\"/></property><property/></category><category/></procedures>");
    // The parent of Procedures is passed as the plug-in folder. The unnamed property and category
    // must be passed over, so DGauss_Energy joins MOG_Energy. The result keeps two categories and
    // two procedures under energy.
    PluginProcedures.add(procedures.getParent(), PluginProcedures.WORKSPACE, index);
    assertEquals(2, index.getRootElement().elements("category").size());
    assertEquals(2, index.getRootElement().element("category").element("property").elements("procedure").size());
  }
}
