/*
 * Lets the user browse directories in list dialogs and pick one. Each dialog lists the sorted
 * subdirectories of one folder. Choosing ".." or a subfolder opens a new dialog for that folder,
 * and only the first row hands the folder being shown to the listener.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.util.Arrays;

class SelectFolderDialog implements Dialog.OnItemClickListener {

	interface Listener {
		void onFolderSelected(File folder);
	}

	private final GameActivity activity;
	private final Listener listener;
	private final File folder;
	private final File[] subfolders;

	private SelectFolderDialog(GameActivity activity, Listener listener, File folder) {
		this.activity = activity;
		this.listener = listener;
		this.folder = folder;

		// listFiles returns null when the folder cannot be listed; an empty array then leaves just
		// the first two rows.
		File[] list = folder.listFiles(File::isDirectory);
		subfolders = (list == null) ? new File[0] : list;
		// File ordering compares path names, so the subfolders appear in name order.
		Arrays.sort(subfolders);
	}

	// rows: "select this folder", "..", then the sub-folders; opening a folder shows the dialog again
	static void show(GameActivity activity, Listener listener, File startFolder) {
		SelectFolderDialog dialog = new SelectFolderDialog(activity, listener, startFolder);

		String[] items = new String[dialog.subfolders.length + 2];
		items[0] = activity.getString(R.string.select_this_folder);
		items[1] = "..";
		for (int i = 0; i < dialog.subfolders.length; i++)
			items[i + 2] = dialog.subfolders[i].getName();

		// The dialog title is the folder's path.
		Dialog.showList(activity, Utils.getPath(startFolder), items, dialog);
	}

	@Override
	public void onDialogItemClicked(int item) {
		// Rows from 2 on map to subfolders[item - 2], so row 2 is the first subfolder.
		if (item == 0) {
			listener.onFolderSelected(folder);
		} else if (item == 1) {
			File parent = folder.getParentFile();
			// At the root there is no parent, so the same folder is shown again.
			show(activity, listener, (parent == null) ? folder : parent);
		} else
			show(activity, listener, subfolders[item - 2]);
	}
}
