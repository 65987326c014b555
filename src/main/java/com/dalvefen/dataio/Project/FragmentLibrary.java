package com.dalvefen.dataio.Project;

import com.scigress.Edition;
import com.scigress.SCIGRESSPreferences;
import com.scigress.util.ZipfileUtility;

import java.io.File;
import java.io.IOException;

public class FragmentLibrary extends Project {

	public static final File REFERENCE_LIBRARY_PROJECT = new File(SCIGRESSPreferences.getCAChePath(), "FragmentLibrary.spa");
	public static final File LIBRARY_PROJECT = new File(SCIGRESSPreferences.getCACheUserPath(), SCIGRESSPreferences.getEdition() == Edition.JP ? "FragmentLibrary"
			: "Fragment Library");

	// corresponds to "SCIGRESS Solvents" and "SCIGRESS Solvent Boxes"
	private static final UpdateOperation[] UPDATES = {
		new UpdateOperation(UpdateType.ADD_FOLDER, "SCIGRESS Solvents"),
		new UpdateOperation(UpdateType.ADD_FOLDER, "SCIGRESS Solvent Boxes")
	};

	/**
	 * Constructor used internally by this class
	 * 
	 * @param path
	 * @param parent
	 */
	protected FragmentLibrary(String path, ProjectList parent) {
		super(path, parent);
	}

	/**
	 * Opens a project with a given pathname
	 * 
	 * @param projectPath
	 * @return a project with an identified pathname
	 */
	public static FragmentLibrary open(String projectPath) {
		if (Project.isValid(projectPath)) {
			FragmentLibrary project = new FragmentLibrary(projectPath, null);
			project.readSPF();
			project.setModified(false);
			return project;
		}
		else {
			return null;
		}
	}

	public void applyUpdates() throws IOException {
		boolean updated = false;
		int currentUpdateLevel = SCIGRESSPreferences.getFragmentLibraryUpdateLevel();
		// Starting at the stored level skips updates that were already applied. A level at or
		// beyond the array length applies nothing.
		for (int i = currentUpdateLevel; i < UPDATES.length; i++) {
			UpdateOperation update = UPDATES[i];
			if (update.type == UpdateType.ADD_FOLDER) {
				File targetFolder = new File(getFile(), update.internalPath);
				// for ADD_FOLDER, we do not check if the timestamp has changed, just
				// its presence.
				if (!targetFolder.exists()) {
					// Extracts that folder from the reference library archive into this project's
					// folder.
					File extractedFolder = ZipfileUtility.getCompressedFolder(REFERENCE_LIBRARY_PROJECT.getAbsolutePath(), update.internalPath,
							getFile().getAbsolutePath());
					ProjectObject projectItem = ProjectItemFactory.createItem(extractedFolder.getPath(), true);
					projectItem.setOpen(false);
					projectItem.setItemType(null); // don't force a type for child objects
					addItem(projectItem);
					updated = true;
					// The level advances only when a folder was added. An update whose folder
					// already exists is checked again on every call.
					SCIGRESSPreferences.setFragmentLibraryUpdateLevel(i + 1);
				}
			}
		}
		// The project is saved once, after all updates have been applied.
		if (updated) {
			save();
		}
	}

	private static enum UpdateType {
		ADD_FOLDER
	}

	private static class UpdateOperation {
		private UpdateType type;
		private String internalPath;

		private UpdateOperation(UpdateType type, String intenalPath) {
			this.type = type;
			this.internalPath = intenalPath;
		}

	}
}
