package teltemex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plug-in that writes the questions of a bank to a file in any format.
 */
public interface AnyFormatQuestionExporter {

	/**
	 * questions: NonETSQuestion objects; images: image name to byte[]; sectionObjectives: section
	 * name to its exam objectives; exportFilePath: the file the user named.
	 */
	void setQuestions(ArrayList questions, HashMap images, HashMap sectionObjectives, String exportFilePath);
}
