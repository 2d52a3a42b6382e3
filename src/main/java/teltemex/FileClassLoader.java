package teltemex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads a plug-in class from its .class file. Other classes the plug-in needs come from the
 * classpath, or else from the class-file tree the plug-in's own file sits in.
 */
public class FileClassLoader extends ClassLoader {

	private File root;

	public FileClassLoader() {
	}

	/**
	 * Defines className from the bytes of classFilePath. Throws NoClassDefFoundError when the file
	 * cannot be read or does not hold that class.
	 */
	@Override
	public Class findClass(String classFilePath, String className) {
		Class c = findLoadedClass(className);
		if (c != null) {
			return c;
		}
		File file = new File(classFilePath);
		// "a.b.C" in dir/a/b/C.class: dir is the root for the classes beside it
		File dir = file.getAbsoluteFile().getParentFile();
		for (int i = className.indexOf('.'); i >= 0 && dir != null; i = className.indexOf('.', i + 1)) {
			dir = dir.getParentFile();
		}
		root = dir;
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			return defineClass(className, data, 0, data.length);
		} catch (IOException e) {
			NoClassDefFoundError err = new NoClassDefFoundError(className + " from " + classFilePath + ": " + e);
			err.initCause(e);
			throw err;
		}
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		if (root != null) {
			File file = new File(root, name.replace('.', File.separatorChar) + ".class");
			if (file.isFile()) {
				try {
					byte[] data = Files.readAllBytes(file.toPath());
					return defineClass(name, data, 0, data.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}
		throw new ClassNotFoundException(name);
	}
}
