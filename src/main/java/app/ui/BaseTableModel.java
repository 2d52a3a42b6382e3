package app.ui;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the panels' table models.
 */
public abstract class BaseTableModel extends AbstractTableModel {

	public BaseTableModel() {
	}
}
