package app.ui;

import javax.swing.JTable;

/**
 * Table of questions to review (QuestionTable extends it).
 */
public class ReviewTable extends JTable {

	public ReviewTable() {
	}
}
