package san.interpreter.sanint.classLoading;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import san.applicationRepository.SanCodePkg;

/**
 * Resolves names system-first, then from the package, caching the classes it defines.
 */
class ClassManagerClassLoader extends ClassLoader {
  SanCodePkg sanPackage = null;
  HashMap<String, java.lang.Class> loadedClass = new HashMap<String, java.lang.Class>();

  public ClassManagerClassLoader(SanCodePkg sanPackage) {
    super( ClassManagerClassLoader.class.getClassLoader());
    this.sanPackage = sanPackage;
  }

  @Override
  public java.lang.Class<?> loadClass(String name) throws ClassNotFoundException {
    return findClass(name);
  }

  @Override
  public java.lang.Class findClass(String className) throws ClassNotFoundException {
    java.lang.Class result = loadedClass.get(className);
    if (result != null)
      return result;

    try {
        return findSystemClass(className);
    } catch (Exception ex) {
      // not a system class, look it up in the package
    }

    // The package holds its classes under their full names, as "bin/app/util/X.class".
    InputStream is;
    try {
      is = sanPackage.getClass(className);
    } catch (Exception ex) {
      throw new ClassNotFoundException(className);
    }

    try {
      // read to the end: available() and one read may give less than the whole class
      byte[] data = is.readAllBytes();

      // Cached because defining the same name twice in one loader throws LinkageError.
      result = defineClass(className, data, 0, data.length, null);
      loadedClass.put(className, result);
      return result;
    } catch (IOException ex) {
      return null;
    }
  }
}
