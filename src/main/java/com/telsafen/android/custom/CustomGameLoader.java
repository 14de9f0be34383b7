/*
 * Turns a saved custom-game XML document into a CustomGame. The document can come from app-private
 * storage, a File, a byte array or the catalog cache folder. Each public load parses the XML and
 * hands the root to the private load. That method checks the root tag, picks the game type from
 * its numeric id, and fills the game from attributes and child nodes. Any I/O or format error, a
 * wrong root or an unknown type becomes a CustomGameException carrying one localized message. Only
 * the private-storage and File loads keep a file name on the game; byte-array and catalog loads
 * pass null.
 */
package com.telsafen.android.custom;

import android.content.Context;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.XmlFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CustomGameLoader {
	private static final String CATALOG_FOLDER = "catalog";

	public static CustomGame load(BaseGameActivity activity, String fileName) throws CustomGameException {
		try (InputStream stream = activity.openFileInput(fileName)) {
			return load(activity, XmlFile.load(stream), fileName);
		} catch (IOException | XmlFile.InvalidFormat e) {
			throw invalidFile(activity, e);
		}
	}

	public static CustomGame load(BaseGameActivity activity, File file) throws CustomGameException {
		try (InputStream stream = new FileInputStream(file)) {
			return load(activity, XmlFile.load(stream), file.getName());
		} catch (IOException | XmlFile.InvalidFormat e) {
			throw invalidFile(activity, e);
		}
	}

	public static CustomGame load(BaseGameActivity activity, byte[] data) throws CustomGameException {
		try {
			return load(activity, XmlFile.load(data), null);
		} catch (XmlFile.InvalidFormat e) {
			throw invalidFile(activity, e);
		}
	}

	public static CustomGame loadFromCatalog(BaseGameActivity activity, String fileName) throws CustomGameException {
		try (InputStream stream = new FileInputStream(new File(getCatalogCache(activity), fileName))) {
			return load(activity, XmlFile.load(stream), null);
		} catch (IOException | XmlFile.InvalidFormat e) {
			throw invalidFile(activity, e);
		}
	}

	/**
	 * Creates the catalog folder under the app cache directory when it does not exist yet, and
	 * returns it in both cases.
	 */
	public static File getCatalogCache(Context context) {
		File folder = new File(context.getCacheDir(), CATALOG_FOLDER);
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}

	/**
	 * Collects the id attribute of each child node, skipping ids that are missing, not a number or
	 * negative. Ids "4", "x", "-2", "7" give [4, 7]. A null root gives an empty array.
	 */
	public static int[] parseBlacklist(XmlFile.Node root) {
		if (root == null)
			return new int[0];

		XmlFile.Node[] nodes = root.getNodes();
		int[] ids = new int[nodes.length];
		int count = 0;
		for (XmlFile.Node node : nodes) {
			int id = getInt(node, "id", -1);
			if (id >= 0)
				ids[count++] = id;
		}
		return Arrays.copyOf(ids, count);
	}

	private static CustomGame load(BaseGameActivity activity, XmlFile.Node root, String fileName) throws CustomGameException {
		if ((root == null) || !root.Tag.equals(CustomGame.SOLITAIRE_TAG))
			throw invalidFile(activity, null);

		// A missing or non-numeric type attribute becomes -1, which matches no type and is
		// rejected below.
		CustomGameType type = CustomGameType.getById(getInt(root, CustomGame.TYPE_ATTR, -1));
		if (type == null)
			throw invalidFile(activity, null);

		// A missing version attribute reads as 0.
		int version = getInt(root, CustomGame.VERSION_ATTR, 0);

		CustomGame game = type.factory.create(activity);
		game.setFileName(fileName);
		game.setName(root.getAttribute(CustomGame.NAME_ATTR, ""));
		game.setAuthor(root.getAttribute(CustomGame.AUTHOR_ATTR, ""));
		// A missing publish id reads as -1.
		game.setPublishId(getInt(root, CustomGame.PUBLISH_ID_ATTR, -1));

		XmlFile.Node node = root.getNode(CustomGame.COMMENT_TAG);
		if (node != null)
			game.setComment(node.getContent());

		// The rules are applied with the file's version before onLoaded receives that version; the
		// demo is read after onLoaded.
		node = root.getNode(CustomGame.RULES_TAG);
		if (node != null)
			game.setFields(node, version);

		game.onLoaded(version);

		node = root.getNode(CustomGame.DEMO_TAG);
		if (node != null)
			game.setDemo(node.getContent().trim());

		// setPrevState is the last step, after all loaded data is in place.
		game.setPrevState();
		return game;
	}

	private static int getInt(XmlFile.Node node, String name, int defaultValue) {
		try {
			// A missing attribute becomes "", which parseInt rejects, so the default is returned.
			return Integer.parseInt(node.getAttribute(name, ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static CustomGameException invalidFile(Context context, Exception e) {
		if (e != null)
			e.printStackTrace();
		// Any cause is only printed; the thrown exception carries just the localized message.
		return new CustomGameException(context.getString(R.string.custom_invalid_file));
	}
}
