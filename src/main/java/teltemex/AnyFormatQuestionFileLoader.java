package teltemex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plug-in that reads questions from a file in any format.
 */
public interface AnyFormatQuestionFileLoader {

	/**
	 * Image name to byte[] for the images the loaded questions name; empty when there are none.
	 */
	HashMap getImages() throws Exception;

	/**
	 * Reads the data file and returns its questions as NonETSQuestion objects.
	 */
	ArrayList loadFile(String dataFilePath) throws Exception;
}
