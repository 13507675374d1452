package com.draterio.apputils.document;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * A document's cached file in the app's own storage, one per document name.
 */
public class Document {

	private static final String CACHE_FOLDER = "documents";

	private final String name;
	private final File file;

	/**
	 * @param owner the resource the document belongs to, or null; the cache is kept by name alone
	 */
	public Document(String name, DocumentOwnerInterface owner, Context context) {
		this.name = name;
		this.file = new File(getCacheFolder(context), name);
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	}

	public boolean delete() {
		return file.delete();
	}

	public static void cleanDocumentCache(Context context) {
		File[] files = getCacheFolder(context).listFiles();
		if (files != null) {
			for (File cached : files) {
				cached.delete();
			}
		}
	}

	private static File getCacheFolder(Context context) {
		// The external cache is the app's own, and viewers can read a file there from its file URI.
		File cache = context.getExternalCacheDir();
		File folder = new File(cache != null ? cache : context.getCacheDir(), CACHE_FOLDER);
		folder.mkdirs();
		return folder;
	}
}
