/*
 * The drag-and-drop question part: holds the layout together with its answer key.
 */
package app.model;

/** Drag-and-drop part: its layout and answer key. */
public class DndSpecificPart extends QuestionPart {
	private static final long serialVersionUID = 1L;

	private ComponentData panelInfo;

	public ComponentData getPanelInfo() {
		return panelInfo;
	}

	public void setPanelInfo(ComponentData panelInfo) {
		this.panelInfo = panelInfo;
	}

	QuestionPart copy() {
		DndSpecificPart p = new DndSpecificPart();
		// Copies the layout through ComponentData.copy, so the copy gets its own image bytes,
		// widget list and key map.
		p.panelInfo = panelInfo == null ? null : panelInfo.copy();
		return p;
	}
}
