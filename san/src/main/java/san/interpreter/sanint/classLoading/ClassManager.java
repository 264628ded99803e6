package san.interpreter.sanint.classLoading;

import com.sun.org.apache.bcel.internal.classfile.ConstantClass;
import com.sun.org.apache.bcel.internal.classfile.ConstantFieldref;
import com.sun.org.apache.bcel.internal.classfile.ConstantNameAndType;
import com.sun.org.apache.bcel.internal.classfile.ConstantPool;
import com.sun.org.apache.bcel.internal.classfile.ConstantUtf8;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import san.applicationRepository.SanCodePkg;
import san.interpreter.sanint.fiber.stack.CallStackLevel;
import san.interpreter.sanint.fiber.stack.StaticVariableCallStackLevel;
import san.interpreter.sanint.fiber.stack.SystemInitCallStackLevel;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Loads and caches interpreted classes, hands out instance ids, and sets up static initializers
 * and entry calls as call-stack levels of the owning process.
 */
public class ClassManager {
  public static String OBJECT_IMPLEMENTATION = "Object";

  /**
   * Classes run in the host, through SoftClass and SoftReference, never interpreted: strings,
   * which interpreted code gets from the host too and compares with its own; Integer, whose cache
   * is set up from the host JVM's saved properties; readers and streams,
   * as a host one built over an interpreted one would only get a copy of it, and the object
   * streams cannot be interpreted on this JDK; the node's logging library, and its security
   * code, which reaches the JDK's security providers. An entry ending with '/' is a package.
   */
  private static final String[] HOST_CLASSES = {
      "java/lang/String", "java/lang/Integer", "java/io/InputStreamReader", "java/io/BufferedReader",
      "java/io/ByteArrayInputStream", "java/io/ByteArrayOutputStream",
      "java/io/ObjectInputStream", "java/io/ObjectOutputStream", "org/apache/log4j/", "san/security/" };

  HashMap<String, Class> loadedClasses = new HashMap<String, Class>();
  long lastInstanceId = 0;

  ClassLoader classLoader;
  san.core.Process executedProcess = null;
  SanCodePkg sanPackage = null;
  private CallStackLevel mainCallStackLevel;
  private CallStackLevel constructorCallStackLevel;

  public ClassManager(SanCodePkg pkg, san.core.Process process) {
    executedProcess = process;
    sanPackage = pkg;

    classLoader = new ClassManagerClassLoader(sanPackage);
  }

  public Reference createReference(String type) throws Exception {
    Class cl = getClass(type);
    return createReference(cl);
  }
  public Reference createReference(Class type) {
    Reference ret = null;
    if (type instanceof HardClass)
      ret = new HardReference(this, (HardClass) type);
    else
      ret = new SoftReference((SoftClass) type);
    // All references share one counter, so ids from one manager do not repeat.
    ret.setInstanceId(lastInstanceId++);
    return ret;
  }

  public Reference createArray(HardClass cl, InterpreterStack stack, int arrayCode, int dimCount) throws Exception {
    // Pops one int as the length of a primitive array of the given element code.
    int length = stack.readInt();
    return new SimpleArray(length, arrayCode);
  }

  public Reference createReferenceArray(HardClass cl, InterpreterStack stack, int index, int dimCount) throws Exception {
    ConstantClass classConst = (ConstantClass) cl.cl.getConstantPool().getConstant(index);
    String typeName = classConst.getBytes(cl.cl.getConstantPool());
    int[] dims = new int[dimCount];

    // The last size is on top of the stack, so the sizes are popped into dims from the end.
    for (int i = dims.length - 1; i >= 0; i--) {
      dims[i] = stack.readInt();
    }

    // Element type is resolved through this manager's loader so package classes are found; names
    // arrive slash-separated.
    Reference ret = createArray(dims, 0, java.lang.Class.forName(typeName.replace('/', '.'), true, classLoader));

    ret.setInstanceId(lastInstanceId++);

    if (ret.getInstanceId() == 1641) {
      System.out.println();
    }
    return ret;
  }

  /**
   * Builds nested arrays: for dims {2,3} the outer array holds 2 arrays of length 3. Past the last
   * dimension, elements are null.
   */
  private Reference createArray(int[] dimensions, int index, java.lang.Class type) throws Exception {
    if (index >= dimensions.length)
      return null;

    ReferenceArray ret = new ReferenceArray(dimensions[index], type, this);
    for (int i = 0; i < ret.getLength(); i++) {
      ret.setVariable(i, createArray(dimensions, index + 1, type));
    }
    return ret;
  }

  public Class getClass(String type) throws Exception {
    // Lookups use slash form, so "java.lang.System" and "java/lang/System" ask for the same entry.
    type = type.replace('.', '/');
    Class loadclass = loadedClasses.get(type);
    if (loadclass != null)
      return loadclass;

    for (String host : HOST_CLASSES) {
      if (type.equals(host) || host.endsWith("/") && type.startsWith(host)) {
        loadclass = new SoftClass(type, this);
        loadedClasses.put(type, loadclass);
        return loadclass;
      }
    }
    loadclass = loadClass(type);
    return loadclass;
  }

  private Class loadClass(String type) throws Exception {
    // Taken before loading so the static initializer, if any, can be attached to it.
    CallStackLevel constructorCallStackLevel = executedProcess.getInterpretingContext().getNewCall();

    HardClass cl = null;
    try {
      // The package is tried first. On failure, a class in the package is read from its archive's
      // bin folder, and any other class from the system class path.
      cl = new HardClass(type, sanPackage, this);
    } catch (Exception e) {
      type = type.replace('.', '/');
      URL url = ClassLoader.getSystemClassLoader().getResource(type + "." + "class");

      if (url == null && sanPackage.getPkgName().equals(type.substring(0, type.indexOf('/')))) {
        // For package "app" and type "app/Main", this gives "<archive>!/bin/Main.class".
        String path = sanPackage.getAplPkgZipFilename() + "!/" + "bin" + type.substring( type.indexOf('/')) + "." + "class";
        cl = new HardClass(path, this);
      } else if ("jrt".equals(url.getProtocol())) {
        // JDK classes come from the jrt: image.
        cl = new HardClass(url.toString(), this);
      } else {
        String str = new File(new URI("file".equals(url.getProtocol()) ? url.toString() : url.getPath())).getAbsolutePath();
        cl = new HardClass(str, this);
      }
    }

    // Registered before <clinit> is set up, so later lookups, including any from its own
    // initializer, hit the cache.
    loadedClasses.put(cl.getName(), cl);

    // Only this class's own static initializer is looked up here.
    MethodInfo mi = cl.getMethodOnlyInThisClass("<clinit>", "()V");
    if (mi != null) {
      References references = new References(64);
      InterpreterStack stack = new InterpreterStack(1024);
      LocalVars localVars = new LocalVars(64);
      constructorCallStackLevel.set(mi.getByteCode(), cl, references, stack, localVars, 0);
    }

    return cl;
  }

  /**
   * Init must run first, as it creates the main call level. Arguments fill local slots in order,
   * after "this" for instance calls. The method is only set up here, and null is always returned.
   * The calls that set up System come last, so they run before the static initializers of the
   * classes loaded so far.
   */
  public Object runMethod(String className, String name, String descriptor, Object[] args, Reference thisRef, boolean isStatic) throws Exception {
    Class cl = getClass(className);
    MethodInfo method = cl.getMethod(name, descriptor);
    if (method == null)
      throw new Exception("Method not found");
    // A static call to an instance method is rejected; an instance call to a static method is
    // allowed.
    if (!method.isStatic() && isStatic)
      throw new Exception("Not a static method");

    References references = new References(64);
    InterpreterStack stack = new InterpreterStack(1024);
    LocalVars localVars = new LocalVars(method.getMaxLocals() * 4);

    int localIndex = 0;
    if (!method.isStatic() && !isStatic) {
      if (thisRef == null)
        thisRef = createReference(className);
      localVars.AddLocalReference(localIndex++, references.putReference(thisRef));

    }

    if (args != null) {
      for (Object arg : args) {
        if (arg == null) {
          // A null argument still takes a slot, so later arguments keep their positions.
          localVars.AddLocalReference(localIndex++, references.putReference( new SoftReference( null)));
        } else {
          java.lang.Class clazz = arg.getClass();
          if (clazz.isPrimitive())
            throw new NotImplementedException();
          // Primitive arrays become SimpleArray, other arrays ReferenceArray, and any other object
          // a SoftReference.
          if (clazz.isArray()) {
            if (clazz.getComponentType().isPrimitive()) {
              Array a = new SimpleArray(arg);
              localVars.AddLocalReference(localIndex++, references.putReference(a));
            } else {
              Array a = new ReferenceArray(arg, this);
              localVars.AddLocalReference(localIndex++, references.putReference(a));
            }
          } else {
            localVars.AddLocalReference(localIndex++, references.putReference( new SoftReference(arg, this)));
          }
        }
      }
    }

    mainCallStackLevel.set(method.getByteCode(), (HardClass) cl, references, stack, localVars, 0);

    initSystem();
    return null;
  }

  /**
   * Sets up the no-argument constructor of a new entry object, so that its fields are initialized
   * before the entry method set up by runMethod runs.
   */
  public void runConstructor(HardReference thisRef) throws Exception {
    MethodInfo method = thisRef.getClassInfo().getMethod("<init>", "()V");
    References references = new References(64);
    LocalVars localVars = new LocalVars(method.getMaxLocals() * 4);
    localVars.AddLocalReference(0, references.putReference(thisRef));
    constructorCallStackLevel.set(method.getByteCode(), method.getClassInfo(), references, new InterpreterStack(1024), localVars, 0);
  }

  /**
   * Creates the main call level and the constructor level above it.
   */
  public void Init() {
    mainCallStackLevel = executedProcess.getInterpretingContext().getNewCall();
    constructorCallStackLevel = executedProcess.getInterpretingContext().getNewCall();
  }

  /**
   * Sets up calls that bind the host's System.out and System.err to the interpreted System's
   * "out" and "err", and its properties and line separator to "props" and "lineSeparator".
   * Failures are printed, not thrown.
   */
  private void initSystem() {
    SystemInitCallStackLevel systemInitCallStackLevel = executedProcess.getInterpretingContext().getNewSystemInitCall();

    try {
      Class systemClass = getClass("java.lang.System");

      InterpreterStack stack = new InterpreterStack(64);
      References refs = new References(64);

      systemInitCallStackLevel.set(refs, stack, systemClass, new SoftReference( System.out, this), new SoftReference( System.err, this), "out", "err");

      // JDK library code reads System.props and System.lineSeparator directly.
      SystemInitCallStackLevel systemPropsInitCallStackLevel = executedProcess.getInterpretingContext().getNewSystemInitCall();
      systemPropsInitCallStackLevel.set(refs, stack, systemClass, new SoftReference( System.getProperties().clone(), this), new SoftReference( System.lineSeparator(), this), "props", "lineSeparator");

    } catch (Exception e) {
    e.printStackTrace();
    }
  }

  /**
   * Resolves the Fieldref at index to a field name and owner class, loading the owner if needed.
   * true marks a read.
   */
  public void getStaticVariable(HardClass invokingClass, int index, InterpreterStack stack, References refs) throws Exception {
    StaticVariableCallStackLevel staticVariableCallStackLevel = executedProcess.getInterpretingContext().getNewStaticVariableCall();

    ConstantPool cp = invokingClass.getConstants();
    ConstantFieldref fieldInfo = (ConstantFieldref) cp.getConstant(index);
    ConstantNameAndType nameInfo = (ConstantNameAndType) cp.getConstant(fieldInfo.getNameAndTypeIndex());
    String name = ((ConstantUtf8) cp.getConstant(nameInfo.getNameIndex())).getBytes();

    ConstantClass classInfo = (ConstantClass) cp.getConstant(fieldInfo.getClassIndex());
    String className = ((ConstantUtf8) cp.getConstant(classInfo.getNameIndex())).getBytes();
    Class cl = getClass(className);
    staticVariableCallStackLevel.set(refs, stack, cl, name, true);
  }

  /**
   * Same resolution as getStaticVariable; false marks a write.
   */
  public void setStaticVariable(HardClass invokingClass, int index, InterpreterStack stack, References refs) throws Exception {
    StaticVariableCallStackLevel staticVariableCallStackLevel = executedProcess.getInterpretingContext().getNewStaticVariableCall();

    ConstantPool cp = invokingClass.getConstants();
    ConstantFieldref fieldInfo = (ConstantFieldref) cp.getConstant(index);
    ConstantNameAndType nameInfo = (ConstantNameAndType) cp.getConstant(fieldInfo.getNameAndTypeIndex());
    String name = ((ConstantUtf8) cp.getConstant(nameInfo.getNameIndex())).getBytes();


    ConstantClass classInfo = (ConstantClass) cp.getConstant(fieldInfo.getClassIndex());
    String className = ((ConstantUtf8) cp.getConstant(classInfo.getNameIndex())).getBytes();
    Class cl = getClass(className);
    staticVariableCallStackLevel.set(refs, stack, cl, name, false);
  }

  public SanCodePkg getSanPackage() {
    return sanPackage;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }
}
