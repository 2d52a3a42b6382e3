package app.ui;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and the files with one of the added extensions
 * (case ignored).
 */
public class ExtensionFileFilter extends FileFilter {

	private final Set<String> extensions = new LinkedHashSet<String>();
	private String description;

	public ExtensionFileFilter() {
	}

	/** ext without the dot, e.g. "gif". */
	public void addExtension(String ext) {
		extensions.add(ext.toLowerCase(Locale.ROOT));
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/** The description set, followed by the extensions, e.g. "Images (*.gif, *.jpg)". */
	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		for (String ext : extensions) {
			sb.append(sb.length() == 0 ? "" : ", ").append("*.").append(ext);
		}
		return description == null ? sb.toString() : description + " (" + sb + ")";
	}
}
