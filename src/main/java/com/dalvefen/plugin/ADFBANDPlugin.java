/*
 * Adds a BANDstructure entry to an ADF popup inside the host's analyze menu; choosing it starts an
 * external bandstructure.exe on the active chemical sample's .runkf file. setup checks the
 * licence, finds the executable in the ADFBIN environment directory and stores it in viewerPath.
 * The menu action later reads viewerPath, so setup must succeed before the action is used. An
 * update listener enables the entry only when the active sample's .runkf file exists, and
 * editSettings opens the modal settings dialog for a sample file.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IApplication;
import com.dalvefen.iplugin.IMenu;
import com.dalvefen.iplugin.IMenuExtension;
import com.dalvefen.iplugin.IMenuItem;
import com.dalvefen.iplugin.IMenuItems;
import com.dalvefen.iplugin.IMenubar;
import com.dalvefen.iplugin.IMenus;
import com.dalvefen.iplugin.MenuItemUpdateListener;
import com.dalvefen.plugin.dialog.ADFBANDSettingsDialog;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ADFBANDPlugin extends ADFBANDEngine implements IMenuExtension {
	private static Logger m_log = LogManager.getLogger(ADFBANDPlugin.class);
	
	private File csfFile;
	private String m_fileName;
	private File adfbandset;
	private File runFile;
	private File bandFile;
	private File outFile;
	private File fOutFile;
	private File fRunkfFile;
	private String sOutFileName;
	
	private static final String BINARY_ADF_OUTPUT_FILENAME = "TAPE21.t21";
	
	private File viewerPath;
	private String settingsFileName;
	
	/**
	 * Because the dialog is modal, setVisible(true) blocks until it closes, so wasCancelled
	 * reflects the user's final choice; true means the settings were confirmed.
	 */
	@Override
	public boolean editSettings(String csfFileName, Component parent) {
		SettingsDialog menu = new ADFBANDSettingsDialog(new File(csfFileName));
		menu.setModal(true);
		menu.setLocationRelativeTo(parent);
		menu.setVisible(true);
		return !menu.wasCancelled();
	}
	
	public boolean setup(IApplication app) {
		// Returns false without a licence; otherwise it succeeds only if ADFBIN is set and
		// bandstructure.exe exists in that directory.
		if (! isLicensed(false))
			return false;
		
		String adfbin = System.getenv("ADFBIN");
		if (adfbin != null) {
			viewerPath = new File(adfbin, "bandstructure.exe");
			return viewerPath.exists();
		}
		
		return false;
	}

	public void addMenus(IApplication app) {
		IMenubar mBar = app.getMenubar();
		IMenus menus = mBar.getMenus();
		
		IMenu analyzeMenu = null;
		try {
			// A missing analyze menu surfaces as IllegalArgumentException, which leaves
			// analyzeMenu null so nothing is added.
			analyzeMenu = menus.getMenu(ResourceManager.getResource("MENU_ANALYZE"));
		} catch (IllegalArgumentException e2) {
		}
		
		if(analyzeMenu != null) {
			IMenuItems analyzeMenuItems = analyzeMenu.getMenuItems();
			
			IMenuItem adfMenuItem = null;
			try {
				// An existing ADF popup is reused; when getItem throws, a separator and a new ADF
				// popup are appended first.
				adfMenuItem = analyzeMenuItems.getItem("ADF");
			} catch (IllegalArgumentException e) {
				analyzeMenuItems.addSepartor();
				adfMenuItem = analyzeMenuItems.addItem("ADF", "ADF", -1, IMenuItem.Type.POPUP);
			}
			
			IMenu adfMenu = adfMenuItem.getMenu();
			IMenuItems adfMenuItems = adfMenu.getMenuItems();
			
			IMenuItem bandMenuItem = adfMenuItems.addItem("BANDstructure", "BANDstructure", -1, IMenuItem.Type.TEXT);
			bandMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ChemicalSample cs = getChemicalSample();
					if (cs == null)
						return;
					
					File runkfFile = getRunkfFile(cs);

					// Only the file name is passed, and the process runs with the .io folder as
					// its working directory, so the name resolves there; exec does not wait for
					// the program to finish.
					String[] commandLine = { viewerPath.getPath(), runkfFile.getName() };
					try {
						Runtime.getRuntime().exec(commandLine, null, runkfFile.getParentFile());
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(null, "Cannot execute external ADF BANDstructure:\n" + e1.getLocalizedMessage(), 
								"ADF BANDstructure", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			
			bandMenuItem.addUpdateListener(new MenuItemUpdateListener() {
				@Override
				public void updateRequired(IMenuItem menuItem) {
					// Runs on menu updates: the entry is disabled without an active sample, and
					// otherwise enabled exactly when the .runkf file is present.
					ChemicalSample cs = getChemicalSample();
					if (cs == null) {
						menuItem.setEnabled(false);
						return;
					}
					
					File runkfFile = getRunkfFile(cs);
					if (runkfFile.exists())
						menuItem.setEnabled(true);
					else
						menuItem.setEnabled(false);
				}
			});
		}
	}

	private ChemicalSample getChemicalSample() {
		return WorkspaceProxyContainer.getWorkspaceProxy().getActiveChemicalSample();
	}
	
	private File getRunkfFile(ChemicalSample cs) {
		// For a sample named quartz in directory D, the result is D/quartz.io/quartz.runkf; the
		// file need not exist.
		String ioFolder = cs.getCSFName() + ".io";
		File dataFolder = new File(cs.getDirectoryPath(), ioFolder);
		File runkFile = new File(dataFolder, cs.getCSFName() + ".runkf");
		return runkFile;
	}
	
}
