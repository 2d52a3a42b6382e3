/*
 * Defines the string keys for menu entries, each constant holding a distinct lowercase value that
 * starts with file_ or tools_ to match its group, so an entry's action command can be compared
 * against these names.
 */
package app.telvenix.ui;

/**
 * Action command keys of the menu entries.
 */
public class MenuCommands {
    /**
     * Keys for bank-level file entries, kept apart from the plain file keys further down.
     */
    public final static String FILE_NEW_BANK = "file_newbank";
    public final static String FILE_OPEN_BANK = "file_openbank";
    public final static String FILE_CLOSE_BANK = "file_closebank";
    public final static String FILE_EXIT = "file_exit";

    /**
     * Keys for the tools entries; the values are only identifiers and carry no label text.
     */
    public final static String TOOLS_OPTIONS = "tools_options";
    public final static String TOOLS_DUMP = "tools_dump";
    public final static String TOOLS_KF8 = "tools_kf8";
    public final static String TOOLS_MOODLE_XML = "tools_moodlexml";
    public final static String TOOLS_DUMP_EXPLANATIONS = "tools_dumpexplanations";
    public final static String TOOLS_TRIAL = "tools_trial";
    public final static String TOOLS_ERROR_CHECK = "tools_errorcheck";
    public final static String TOOLS_IMPORT_QB = "tools_importqb";
    public final static String TOOLS_IMPORT_Q = "tools_importq";

    public final static String TOOLS_LOAD_FROM_FILE = "tools_loadfromfile";

    public final static String TOOLS_EXPORT = "tools_export";

    public final static String TOOLS_FIX_QIDS = "tools_fixqids";

    public final static String TOOLS_REPLACE_QIDS = "tools_replaceqids";

    public final static String TOOLS_CHANGE_QIDS = "tools_changeqids";

    public final static String TOOLS_RANDOMIZE_QIDS = "tools_randomizeqids";

    public final static String TOOLS_IMPORT_SECTIONS = "tools_importsections";

    public final static String TOOLS_TRIM_TESTS = "tools_trimtests";

    public final static String TOOLS_COMPARE_QB = "tools_compareqb";

    public final static String TOOLS_RESET_QID_COUNTER = "tools_resetqidcounter";

    public final static String TOOLS_ANALYSE_TESTS = "tools_analysest";

    public final static String TOOLS_MOVE_TEST = "tools_movetest";

    public final static String TOOLS_CLEANUP_TEST = "tools_cleanuptest";

    /**
     * Keys for a single open document, separate from the bank keys above, so FILE_CLOSE and
     * FILE_CLOSE_BANK stay distinct commands.
     */
    public final static String FILE_NEW = "file_new";
    public final static String FILE_SAVE = "file_save";
    public final static String FILE_SAVE_AS = "file_saveas";
    public final static String FILE_OPEN = "file_open";
    public final static String FILE_CLOSE = "file_close";

    /**
     * Keys for the export and import menus as wholes, distinct from TOOLS_EXPORT and the single
     * import entries.
     */
    public final static String TOOLS_EXPORT_MENU = "tools_exportmenu";
    public final static String TOOLS_IMPORT_MENU = "tools_importmenu";


}
