/*
 * Keeps a drag-and-drop layout's size, background image bytes, widget specs and answer key.
 * Question.evaluate grades drop states against the key, and Question.compareContents compares two
 * layouts field by field.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The drag-and-drop layout of a DND question: size, background image, widgets
 * ({@link ComponentSpec}) and the answer key (target name to movable name).
 */
public class ComponentData implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int width;
	private int height;
	private byte[] imagedata;
	/**
	 * A raw collection of ComponentSpec objects; Question.specs casts each element, so other types
	 * make it throw.
	 */
	private Collection components;
	private HashMap associations;

	public ComponentData(int width, int height, byte[] imagedata, Collection components, HashMap associations) {
		this.width = width;
		this.height = height;
		this.imagedata = imagedata;
		this.components = components;
		this.associations = associations;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getImagedata() {
		return imagedata;
	}

	public Collection getComponents() {
		return components;
	}

	public HashMap getAssociations() {
		return associations;
	}

	/**
	 * The byte array is cloned and the collection and map are new, but the ComponentSpec objects
	 * and the key's names are shared with this layout.
	 */
	ComponentData copy() {
		return new ComponentData(width, height, imagedata == null ? null : imagedata.clone(),
				components == null ? null : new ArrayList(components),
				associations == null ? null : new HashMap(associations));
	}
}
