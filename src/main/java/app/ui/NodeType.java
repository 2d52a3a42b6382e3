package app.ui;

/**
 * Kind of the object held by an {@link AuthorCollection} or shown by a tree node.
 * TELVENIX is one study reference.
 */
public enum NodeType {
	QUESTION, QUESTIONS, SECTION, SECTIONS, TOUGHNESSLEVEL, TOUGHNESSLEVELS, AUTHOR, AUTHORS,
	TESTENV, TESTENVS, TESTCRITERIA, IMG, IMGS, URL, URLS, TELVENIX, STUDYREFS, INFOMATRIX, UNKNOWN
}
