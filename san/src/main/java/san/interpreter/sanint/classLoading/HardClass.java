/*
 * Loads one class file with BCEL and turns it into the interpreter's runtime view of that class: a
 * method table keyed by name and descriptor, a layout of instance fields into primitive byte
 * offsets and reference slots, and storage for static fields. The class bytes come from a code
 * package or from a path, jar entry or jrt URL. Construction also loads the superclass eagerly
 * through the ClassManager, and method and static-field lookups fall back along that chain. During
 * interpretation the class resolves constant-pool entries for constants, fields and methods, and
 * runMethod dispatches a call: to an override, a native handler, a new call frame or a
 * SoftReference. Static reads and writes are offered to StaticManager first and only use the local
 * buffers when it declines.
 */
package san.interpreter.sanint.classLoading;

import com.sun.org.apache.bcel.internal.classfile.ClassParser;
import com.sun.org.apache.bcel.internal.classfile.Constant;
import com.sun.org.apache.bcel.internal.classfile.ConstantCP;
import com.sun.org.apache.bcel.internal.classfile.ConstantClass;
import com.sun.org.apache.bcel.internal.classfile.ConstantDouble;
import com.sun.org.apache.bcel.internal.classfile.ConstantFieldref;
import com.sun.org.apache.bcel.internal.classfile.ConstantFloat;
import com.sun.org.apache.bcel.internal.classfile.ConstantInteger;
import com.sun.org.apache.bcel.internal.classfile.ConstantInterfaceMethodref;
import com.sun.org.apache.bcel.internal.classfile.ConstantLong;
import com.sun.org.apache.bcel.internal.classfile.ConstantMethodref;
import com.sun.org.apache.bcel.internal.classfile.ConstantNameAndType;
import com.sun.org.apache.bcel.internal.classfile.ConstantPool;
import com.sun.org.apache.bcel.internal.classfile.ConstantString;
import com.sun.org.apache.bcel.internal.classfile.ConstantUtf8;
import com.sun.org.apache.bcel.internal.classfile.Field;
import com.sun.org.apache.bcel.internal.classfile.JavaClass;
import com.sun.org.apache.bcel.internal.classfile.Method;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

import san.applicationRepository.SanCodePkg;
import san.interpreter.sanint.fiber.override.IMethodCall;
import san.interpreter.sanint.fiber.override.MethodCallOverride;
import san.interpreter.sanint.fiber.stack.CallStackLevel;
import san.interpreter.sanint.fiber.staticm.StaticManager;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;
import san.security.SecurityMonitor;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class HardClass implements Class{
    private  static final  transient Logger log = Logger.getLogger( HardClass.class );
    
    /**
     * Used to load the superclass and referenced classes, to supply the class loader for class
     * literals and cast checks, and passed on to references and native calls.
     */
    ClassManager classManager;
    

    /**
     * Handed to StaticManager on every static read and write so it can convert references.
     */
    private final ReferenceConverter referenceConverter;
    /**
     * Written by every getMethod(int) call with the override found for that method reference, or
     * null if none. runMethod reads it right after that call, so the value belongs to the most
     * recent resolution only.
     */
    private IMethodCall methodCall;

    /**
     * Stays null when the class file names no superclass or names itself; lookups stop there.
     */
    Class superClass = null;
    JavaClass cl = null;
    
    /**
     * Methods declared in this class only, keyed by getMethodKey, so overloads with different
     * descriptors get separate entries.
     */
    HashMap<String, MethodInfo> methods = new HashMap<>();
    /**
     * Instance-field layout keyed by the constant-pool index of the Fieldref entry, which is how
     * bytecode field instructions refer to a field.
     */
    HashMap<Integer, VariableInfo> variableOffsets = new HashMap<>();
    /**
     * Same VariableInfo objects as variableOffsets, keyed by field name for lookups that have a
     * name instead of a pool index.
     */
    HashMap<String, VariableInfo> stringVariableOffsets = new HashMap<>();
    /**
     * For a primitive static, the offset is a byte offset into staticData; for a reference or
     * array static, it is an index into staticReferences.
     */
    HashMap<String, StaticVariableInfo> staticVariableOffsets = new HashMap<>();
    ByteBuffer staticData = null;
    Reference[] staticReferences = null;
    /**
     * Running totals built by the constructor: bytes of primitive statics, count of reference
     * statics, bytes of primitive instance fields and count of reference instance fields.
     */
    int staticDataLength = 0;
    int numStaticReferences = 0;
    int dataLength = 0;
    int numReferences = 0;
    
    
    /**
     * Reads the class bytes for className from the package. For example, fields int a, long b and
     * Object o give a offset 0, b offset 4, dataLength 12, and o reference slot 0 with
     * numReferences 1.
     */
    protected HardClass(String className, SanCodePkg pkg,ClassManager manager) throws Exception{
        classManager = manager;
        this.referenceConverter = new ReferenceConverter(manager);
        methodCall = null;
        
        cl = new ClassParser(pkg.getClass(className),className).parse();
        
        if( log.isTraceEnabled() )
            log.trace("Nacitam tridu "+cl.getClassName());

        //vytvorit hashtable metod
        for( Method m : cl.getMethods() ){
            methods.put( getMethodKey(m.getName(),m.getSignature()), new MethodInfo(m, this));
        }
        
        //vytvorit hashtable promennych a vypocitat velikost objektu  
        for( int i=1; i<cl.getConstantPool().getLength() ; i++ ){
            // Index 0 of a constant pool is unused, hence i starts at 1. The slot after a long or
            // double entry is null and is skipped below.
            Constant constant = cl.getConstantPool().getConstantPool()[i];
            if( constant == null )
                continue;
            // Tag 9 is CONSTANT_Fieldref. The match below compares the name index and the owning
            // class. A Fieldref of another class, or whose name matches no field declared here,
            // gets no slot.
            if( constant.getTag() == 9){
                ConstantFieldref fc = (ConstantFieldref)constant;
                ConstantNameAndType nameConstant = (ConstantNameAndType)cl.getConstantPool().getConstant(fc.getNameAndTypeIndex());
                ConstantUtf8 signature = (ConstantUtf8)cl.getConstantPool().getConstant(nameConstant.getSignatureIndex());
                ConstantUtf8 name = (ConstantUtf8)cl.getConstantPool().getConstant(nameConstant.getNameIndex());
                boolean staticVar = false;
                for( Field f : cl.getFields()){
                    // Only the name index is compared, not the descriptor; the class index check
                    // keeps references to fields of other classes out of this layout.
                    if(f.getNameIndex() == nameConstant.getNameIndex() && fc.getClassIndex() == cl.getClassNameIndex() ){
                        // The first descriptor character decides the kind: 'L' or '[' for a
                        // reference, a primitive letter otherwise.
                        char c = signature.getBytes().charAt(0);
                        
                        if(f.isStatic()){
                            if( c == 'L' || c=='['){ // jedna se o odkaz
                                
                                // Reference statics take the next slot in staticReferences rather
                                // than bytes in staticData.
                                staticVariableOffsets.put(name.getBytes(), new StaticVariableInfo(c,this.numStaticReferences));
                                numStaticReferences++;
                            }else{
                                // Primitive lengths from getVariableLength are already positive;
                                // for example, a static double at staticDataLength 4 gets offset 4
                                // and moves the total to 12.
                                int length = Math.abs(HardClass.getVariableLength(c)); // jedna se o primitivni datovy typ
                                staticVariableOffsets.put(name.getBytes(), new StaticVariableInfo(c,staticDataLength));
                                staticDataLength = staticDataLength + length;
                            }
                            // A field counted as static must not also get an instance slot, so the
                            // inner loop ends here.
                            break;
                        }
                        
                        // For references getVariableLength returns -4, so the stored length is 4
                        // while the reference is counted in numReferences instead of dataLength.
                        int length = Math.abs(HardClass.getVariableLength(c));
                        if( c == 'L' || c=='['){
                            
                            VariableInfo info = new VariableInfo(length,numReferences,c);
                            this.variableOffsets.put(i, info );
                            stringVariableOffsets.put(name.getBytes(),info);
                            
                            this.numReferences++;
                        }else{
                            VariableInfo info = new VariableInfo(length,dataLength,c);
                            this.variableOffsets.put(i, info );
                            stringVariableOffsets.put(name.getBytes(),info);
                            
                            dataLength = dataLength+length;
                        }
                        break;
                    }
                }
                
            }
        }
        
        
        // The buffer has at least one byte even when the class has no primitive statics; the
        // reference array may be empty.
        this.staticData = ByteBuffer.allocate(Math.max(1,this.staticDataLength));
        this.staticReferences = new Reference[numStaticReferences];
        
        // Superclasses are loaded eagerly, so constructing a class loads its whole ancestor chain.
        // The name-equality test ends the chain at a class whose reported superclass is itself.
        if( cl.getSuperclassName() != null  && !cl.getClassName().equals(cl.getSuperclassName()))
            this.superClass = manager.getClass(cl.getSuperclassName());
                
    }
    /**
     * The path has three forms. "a.jar!/x/Y.class" splits at '!', skips '!' and the following
     * separator, and gives jar "a.jar" and entry "x/Y.class". A "jrt:" URL is opened as a stream,
     * and anything else is parsed as a plain file. After parsing, the layout steps are the same as
     * in the package constructor, and both must stay in step.
     */
    protected HardClass(String filename, ClassManager manager) throws Exception{
        classManager = manager;
        this.referenceConverter = new ReferenceConverter(manager);
        methodCall = null;
        
        int ind = filename.indexOf('!');
        if ( ind >= 0 ) { 
            String jarFileName = filename.substring(0, ind);
            // Backslashes become forward slashes so that Windows-style entry names match jar entry
            // paths.
            String fileName    = filename.substring(ind + 2).replace('\\','/');
            try { 
                cl = new ClassParser(jarFileName, fileName).parse();
            } catch (Exception e) {
                // The parser's own exception is replaced by one naming the jar and entry, and its
                // cause is not kept.
                throw new Exception("Could not load " + jarFileName + " " + fileName);
            }
        } else if (filename.startsWith("jrt:")) {
            cl = new ClassParser(new java.net.URL(filename).openStream(), filename).parse();
        } else { 
            cl = new ClassParser(filename).parse();
        }
        
        if( log.isTraceEnabled() )
            log.trace("Nacitam tridu "+cl.getClassName());

        //vytvorit hashtable metod
        for( Method m : cl.getMethods() ){
            methods.put( getMethodKey(m.getName(),m.getSignature()), new MethodInfo(m, this));
        }
        
        //vytvorit hashtable promennych a vypocitat velikost objektu  
        for( int i=1; i<cl.getConstantPool().getLength() ; i++ ){
            Constant constant = cl.getConstantPool().getConstantPool()[i];
            if( constant == null )
                continue;
            if( constant.getTag() == 9){
                ConstantFieldref fc = (ConstantFieldref)constant;
                ConstantNameAndType nameConstant = (ConstantNameAndType)cl.getConstantPool().getConstant(fc.getNameAndTypeIndex());
                ConstantUtf8 signature = (ConstantUtf8)cl.getConstantPool().getConstant(nameConstant.getSignatureIndex());
                ConstantUtf8 name = (ConstantUtf8)cl.getConstantPool().getConstant(nameConstant.getNameIndex());
                boolean staticVar = false;
                for( Field f : cl.getFields()){
                    if(f.getNameIndex() == nameConstant.getNameIndex() && fc.getClassIndex() == cl.getClassNameIndex() ){
                        char c = signature.getBytes().charAt(0);
                        
                        if(f.isStatic()){
                            if( c == 'L' || c=='['){ // jedna se o odkaz
                                this.staticVariableOffsets.put(name.getBytes(), new StaticVariableInfo(c,this.numStaticReferences));
                                numStaticReferences++;
                            }else{
                                int length = Math.abs(HardClass.getVariableLength(c)); // jedna se o primitivni datovy typ
                                staticVariableOffsets.put(name.getBytes(), new StaticVariableInfo(c,staticDataLength));
                                
                                staticDataLength = staticDataLength + length;
                            }
                            break;
                        }
                        
                        int length = Math.abs(HardClass.getVariableLength(c));
                        if( c == 'L' || c=='['){
                            
                            VariableInfo info = new VariableInfo(length,numReferences,c);
                            this.variableOffsets.put(i, info );
                            stringVariableOffsets.put(name.getBytes(),info);
                            
                            this.numReferences++;
                        }else{
                            VariableInfo info = new VariableInfo(length,dataLength,c);
                            this.variableOffsets.put(i, info );
                            stringVariableOffsets.put(name.getBytes(),info);
                            
                            dataLength = dataLength+length;
                        }
                        break;
                    }
                }
                
            }
        }
        
        
        // As in the other constructor, static storage is allocated only after the scan has fixed
        // both totals.
        this.staticData = ByteBuffer.allocate(Math.max(1,this.staticDataLength));
        this.staticReferences = new Reference[numStaticReferences];
        
        if( cl.getSuperclassName() != null  && !cl.getClassName().equals(cl.getSuperclassName()))
            this.superClass = manager.getClass(cl.getSuperclassName());
                
    }
    protected int getVariableInfos(ConstantPool constants, int thisClassIndex) throws Exception{
        throw new NotImplementedException();
    }
    /**
     * Size in bytes of a field of the given descriptor type. A reference or array returns -4:
     * callers take the absolute value as a 4-byte slot, and the sign marks it as a reference. Any
     * other letter, such as 'V', throws.
     */
    public static int getVariableLength(char type) throws Exception{
        switch(type){
            case 'Z' : 
            case 'B': // byte signed
                return 1;
            case 'S': // short
            case 'C': // char unicode
                return 2;
            case 'I': // int
            case 'F': // float
                return 4;
            case 'J': // long
            case 'D': // double
                return 8;
            case '[': // array
            case 'L': // odkaz
                return -4;       
            default: 
                throw new Exception("Unknown variable type - "+type);
        }
    }
    /**
     * Pushes the constant at the pool index, as ldc does. Int and float push their 4-byte value,
     * long and double push 8 bytes. Class literals and strings are wrapped in a SoftReference,
     * registered in references, and their handle is pushed. Other tags throw.
     */
    public void getConstant(int index, InterpreterStack stack, References references) throws Exception{
        ConstantUtf8 utfConst = null;
        String str = null;
        Constant constant = cl.getConstantPool().getConstant(index);
        if(constant == null)
            System.out.println();
        switch( constant.getTag() ){
            case 3: //Constant.CONSTANT_Integer:
                stack.write(((ConstantInteger)constant).getBytes());
                break;
            case 4: //Constant.CONSTANT_Float:
                stack.write(((ConstantFloat)constant).getBytes());
                break;
            case 5: //Constant.CONSTANT_Long:
                stack.write(((ConstantLong)constant).getBytes());
                break;
            case 6: //Constant.CONSTANT_Double:
                stack.write(((ConstantDouble)constant).getBytes());
                break;
            case 7: //Constant.CONSTANT_Class:
                utfConst = (ConstantUtf8)cl.getConstantPool().getConstant(((ConstantClass)constant).getNameIndex());
                // The class literal is resolved in the host JVM by name, with internal '/'
                // converted to '.', through the class manager's loader, which also knows the
                // package's own classes.
                java.lang.Class constClass = java.lang.Class.forName(utfConst.getBytes().replace('/', '.'), false, classManager.getClassLoader());
                // The host java.lang.Class object is what the interpreted code sees as the class
                // literal.
                stack.write(references.putReference(new SoftReference(constClass,classManager)));
                break;
            case 8: //Constant.CONSTANT_String:
                utfConst = (ConstantUtf8)cl.getConstantPool().getConstant(((ConstantString)constant).getStringIndex());
                str = utfConst.getBytes();
                stack.write(references.putReference(new SoftReference(str,classManager)));
                break;
            default:
                throw new NotImplementedException();                    
        }
    }
    /**
     * Returns the internal slash-separated name stored in a Class pool entry, for example
     * "java/lang/String".
     */
    public String getClassType(int index){
        ConstantClass constant = (ConstantClass)cl.getConstantPool().getConstant(index);
        ConstantUtf8 ret = (ConstantUtf8)cl.getConstantPool().getConstant(constant.getNameIndex());
        return ret.getBytes();
    }
    @Override
    public String getName(){
        // BCEL reports dotted names, so this converts to the internal slash form used as the class
        // key elsewhere.
        return cl.getClassName().replace('.','/'); 
    }
    protected Class getSuperClass(){
        return superClass;
    }
    
    
    protected int getNumReferences(){
        
        return this.numReferences;
    }
    /**
     * type must be a dotted name. This class and its declared interfaces, with the interfaces
     * that those extend, are compared, then the same on each superclass.
     */
    @Override
    public boolean canBeCasted(String type) {
        if( cl.getClassName().equals(type))
            return true;
        
        // Only the interfaces declared directly by this class are listed here; superclasses'
        // interfaces are reached through the recursive call below.
        String[] ifs = cl.getInterfaceNames();
        for(String s : ifs){
            if(type.equals(s))
                return true;
            // or an interface that the declared one extends
            try {
                // Both names are loaded without initialization through the class manager's loader.
                // A name that cannot be loaded is ignored and the search continues.
                if( java.lang.Class.forName(type, false, classManager.getClassLoader()).isAssignableFrom(java.lang.Class.forName(s, false, classManager.getClassLoader())) )
                    return true;
            } catch (ClassNotFoundException e) {
            }
        }
        
        if( superClass != null)
            return superClass.canBeCasted(type);
        
        return false;
    }
    /**
     * Returns the live name-keyed map, so changes made by a caller change this class's field
     * lookups.
     */
    public HashMap<String, VariableInfo> getVariableInfos() {
        return stringVariableOffsets;
    }    
    protected ConstantPool getConstants(){
        return cl.getConstantPool();
    }
    /**
     * Unlike getMethod, this does not fall back to the superclass.
     */
    public MethodInfo getMethodOnlyInThisClass( String name, String descriptor ){
        return methods.get(getMethodKey(name,descriptor));
    }

    /**
     * The method of this class whose code is the given bytecode array, as a call frame holds it.
     */
    public MethodInfo getMethodByCode( byte[] bytecode ){
        // Comparison is by array identity, so only the exact array that MethodInfo holds matches;
        // an equal copy does not. The scan is linear over all methods.
        for( MethodInfo method : methods.values() ){
            if( method.getByteCode() == bytecode )
                return method;
        }
        return null;
    }
    
    @Override
    public MethodInfo getMethod( String name, String descriptor ){
        MethodInfo ret = methods.get(getMethodKey(name,descriptor));
        if(ret == null && superClass != null )
            return superClass.getMethod(name, descriptor);
        
        return ret;
    }

    /**
     * Resolves a Methodref or InterfaceMethodref pool entry; any other tag fails the cast. The
     * override check comes first and always overwrites methodCall. A null result means either an
     * override that fully handles the call or a method found nowhere. The search order is the
     * referenced class and its superclasses, then, for a HardClass, each of its directly declared
     * interfaces, and finally this class's own superclass chain.
     */
    protected MethodInfo getMethod(int index) throws Exception{
        
        Constant constant = cl.getConstantPool().getConstant(index);
        ConstantNameAndType name = null;
        ConstantClass methodClass = null;
        
        if( constant instanceof ConstantMethodref ){
            ConstantMethodref meth = (ConstantMethodref)constant;
            name = (ConstantNameAndType)cl.getConstantPool().getConstant(meth.getNameAndTypeIndex());
            methodClass = (ConstantClass)cl.getConstantPool().getConstant(meth.getClassIndex());
        }else{ //(Constant instanceof ConstantInterfaceMethodref) 
            ConstantInterfaceMethodref  meth = (ConstantInterfaceMethodref)constant;
            name = (ConstantNameAndType)cl.getConstantPool().getConstant(meth.getNameAndTypeIndex());
            methodClass = (ConstantClass)cl.getConstantPool().getConstant(meth.getClassIndex());
        }
        ConstantUtf8 classConst = (ConstantUtf8) cl.getConstantPool().getConstant(methodClass.getNameIndex());
        ConstantUtf8 nameConst = (ConstantUtf8) cl.getConstantPool().getConstant(name.getNameIndex());
        ConstantUtf8 signConst = (ConstantUtf8) cl.getConstantPool().getConstant(name.getSignatureIndex());
        
        
        methodCall = MethodCallOverride.tryOverride(String.valueOf(classConst.getBytes()),
                                         String.valueOf( nameConst.getBytes()),
                                         String.valueOf(signConst.getBytes()));
        // Returning null here tells runMethod that the override replaces the call entirely.
        if( methodCall != null  && methodCall.isReturnAfterExecution())
        {
            return null;        
        }
        Class c =classManager.getClass(classConst.getBytes());
        MethodInfo ret = c.getMethod(nameConst.getBytes(), signConst.getBytes());
        if (ret == null && c instanceof HardClass){
            HardClass hcl= (HardClass)c;
            // Each interface's getMethod also walks that interface's superclass chain, and the
            // first hit wins.
            for(String interfaceName : hcl.cl.getInterfaceNames()){
                c = classManager.getClass(interfaceName);
                ret = c.getMethod(nameConst.getBytes(), signConst.getBytes());
                if( ret != null)
                    return ret;
            }
        
        }
        if( ret == null && superClass != null ){
            return superClass.getMethod(nameConst.getBytes(), signConst.getBytes());
        }
        
        return ret;
    }

    /**
     * Returns -1 when the Fieldref is not an instance field laid out in this class, including
     * static fields and fields of other classes.
     */
    protected int getVariableOffset(int index){
        VariableInfo  ret = variableOffsets.get(index);
        if (ret != null)
            return ret.getOffset();
        return -1;
    }
    protected int getVariableOffset(String name){
        
        VariableInfo  ret = stringVariableOffsets.get(name);
        if (ret != null)
            return ret.getOffset();
        return -1;
    }

    /**
     * Unlike the offset lookups, this reads the descriptor of any Fieldref, so a reference field
     * gives -4 rather than 4.
     */
    public int getVariableLength(int index) throws Exception{
        ConstantFieldref fieldRef = (ConstantFieldref)cl.getConstantPool().getConstant(index);
        ConstantNameAndType nameAndType = (ConstantNameAndType)cl.getConstantPool().getConstant(fieldRef.getNameAndTypeIndex());
        return HardClass.getVariableLength(nameAndType.getSignature(cl.getConstantPool()).charAt(0));
    }
    public String getVariableName(int index){
        ConstantFieldref fieldRef = (ConstantFieldref)cl.getConstantPool().getConstant(index);
        ConstantNameAndType nameAndType = (ConstantNameAndType)cl.getConstantPool().getConstant(fieldRef.getNameAndTypeIndex());
        return nameAndType.getName(cl.getConstantPool());
    }
    protected int getDataLength(){
        return this.dataLength;
    }
    
    @Override
    public void runMethod(int index, References interpreterReferences, InterpreterStack stack, LocalVars  localVars, boolean staticMethod, boolean virtualMethod,san.core.Process process) throws Exception  {
        CallStackLevel callStackLevel = process.getInterpretingContext().getNewCall();
        
        // Must come before the methodCall check below, since this call is what sets it.
        MethodInfo method = getMethod(index);
        

        
        // An override that does not return after execution runs first, and then the normal call
        // proceeds as well.
        if (methodCall !=null)
        {
            methodCall.execute(interpreterReferences,stack,process);
            if( methodCall.isReturnAfterExecution())
                 return;
        }
        
        // The permission key is the declaring class name and method name, without the descriptor.
        if (method != null) { 
            String methodToRun = method.className + "." + method.getName();        
            String owner = process.getOwner();
            SecurityMonitor securityMonitor = SecurityMonitor.getInstance();
            if (!securityMonitor.canUserUse(owner, methodToRun, SecurityMonitor.UseType.Method)) { 
                throw new Exception("You have no permission for this!");            
            }
        }    
        // An unresolved method is only logged at debug level; nothing is read from or written to
        // the stack.
        if( method == null ){
            Constant c = this.cl.getConstantPool().getConstant(index);
            ConstantNameAndType nameAndType = null;
            ConstantClass classInfo = null;
            if( c instanceof ConstantMethodref ) {
                ConstantMethodref methC = (ConstantMethodref)c;
                nameAndType = (ConstantNameAndType)this.cl.getConstantPool().getConstant(methC.getNameAndTypeIndex());
                classInfo = (ConstantClass)this.cl.getConstantPool().getConstant(methC.getClassIndex());
            }else{ // (c instanceof ConstantInterfaceMethodref)
                ConstantInterfaceMethodref methC = (ConstantInterfaceMethodref)c;
                nameAndType = (ConstantNameAndType)this.cl.getConstantPool().getConstant(methC.getNameAndTypeIndex());
                classInfo = (ConstantClass)this.cl.getConstantPool().getConstant(methC.getClassIndex());                
            }
            String name = nameAndType.getName(cl.getConstantPool());
            String descriptor = nameAndType.getSignature(cl.getConstantPool());

            ConstantUtf8 className = (ConstantUtf8)this.cl.getConstantPool().getConstant(classInfo.getNameIndex());
            if( log.isDebugEnabled() )
                log.debug("Metoda nenalezena: " +className.getBytes()+"::"+name+" - "+descriptor );
            return;
        }
        // vytahnout si lokalni promennou metody
        int argsSize = method.getArgumentsLength();
        // specialFrom is where the arguments start on the operand stack. For an instance call it
        // moves 4 bytes further back to include the receiver. For example, with stackPointer 40
        // and 12 bytes of arguments, a static call gives 28 and an instance call gives 24.
        int specialFrom = stack.stackPointer()-argsSize;

        if( !staticMethod )
            specialFrom = specialFrom -4;
        if( method.isNative()){
            // Native calls see a fixed 2048-byte copy of the stack from specialFrom as their
            // locals. copyOfRange pads with zeros past the end, and writes to these locals do not
            // reach the stack.
            ByteBuffer specialLocalVarsBuffer = ByteBuffer.wrap(Arrays.copyOfRange(stack.getData(),specialFrom, specialFrom + 2048));
            LocalVars specialLocalVars = new LocalVars(specialLocalVarsBuffer);

            NativeMethodSupport sup = new NativeMethodSupport();
            sup.runNativeMethod(method, stack, interpreterReferences, specialLocalVars ,specialFrom, classManager );
            return;
        }

        if( method.isAbstract() ){ 
            // Find the reference and its object, resolve the concrete method, then run it.
            int refIndex = ByteBuffer.wrap(Arrays.copyOfRange(stack.getData(),specialFrom, specialFrom + 4)).getInt();
            Reference r = interpreterReferences.getReference(refIndex);
            while(true){
                method = r.getClassInfo().getMethod(method.getName(), method.getDescriptor());
                if( r instanceof SoftReference ){
                    ((SoftReference)r).runMethod(method, interpreterReferences, stack, classManager);
                    return;
                }
                if( method == null || method.method.getCode() == null ){
                    r = r.getSuperReference();
                    continue;
                }
                break;
            }
        }
        
        byte[] bytecode = null;
        int maxLocals = 0;
        try{
           // If reading the code fails, the error is only printed, and the call continues with
           // null bytecode and zero locals.
           bytecode = method.getByteCode();
           maxLocals = method.getMaxLocals();
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // Locals are a copy of maxLocals 4-byte slots starting at specialFrom, so the receiver, if
        // any, and then the arguments become local 0 onward.
        ByteBuffer specialLocalVarsBuffer = ByteBuffer.wrap(Arrays.copyOfRange(stack.getData(),specialFrom, specialFrom + (maxLocals*4)));
        LocalVars specialLocalVars = new LocalVars(specialLocalVarsBuffer);
        //nastavit lokalni promenne
        if( log.isTraceEnabled() ){
            log.trace("Spousti se: " + method.getClassInfo().getName() +"::"+ method.getName() + " - " + method.getDescriptor());
            System.out.println("Spousti se: " + method.getClassInfo().getName() +"::"+ method.getName() + " - " + method.getDescriptor());
        }
        //vytahnout odkaz objektu pro metodu a spustit
        if( !staticMethod ){
            // Local 0 holds the receiver handle for instance calls; a handle resolving to null
            // raises NullPointerException naming the method.
            Reference r = interpreterReferences.getReference(specialLocalVars.GetLocalReference(0));

            if( r == null ){
                throw new NullPointerException( method.getClassInfo().getName() + "::" + method.getName() + " - " + method.getDescriptor());
            }
            
            if( virtualMethod ){
                // Virtual dispatch re-resolves by the receiver's runtime class. Bytecode,
                // maxLocals and the locals copy are rebuilt because the override can need a
                // different number of locals.
                method = r.getClassInfo().getMethod(method.cachedName, method.cachedDescriptor);
                // The method that runs is the one whose permission counts.
                if (!SecurityMonitor.getInstance().canUserUse(process.getOwner(), method.className + "." + method.getName(), SecurityMonitor.UseType.Method))
                    throw new Exception(SecurityMonitor.NoPermissionError);
                bytecode = method.getByteCode();
                maxLocals = method.getMaxLocals();
                specialLocalVarsBuffer = ByteBuffer.wrap(Arrays.copyOfRange(stack.getData(),specialFrom, specialFrom + (maxLocals*4)));
                specialLocalVars = new LocalVars(specialLocalVarsBuffer);
            }
            
            
            // For a HardReference receiver the call is only set up as a new frame in
            // callStackLevel; any other receiver is cast to SoftReference, which handles the call.
            if( r instanceof HardReference ){
                callStackLevel.set(bytecode, method.getClassInfo(), interpreterReferences, stack, specialLocalVars ,specialFrom);
            }else
                ((SoftReference)r).runMethod(method, interpreterReferences, stack, classManager);
            if( log.isTraceEnabled() )
                log.trace("Ukoncuje se: " + r.getClassInfo().getName() + "::" + method.getName());
        }
        else{
            // Static calls use a Methodref entry, or an InterfaceMethodref for a static method of
            // an interface. The referenced class, not this class, decides between a new frame and
            // SoftReference.runStaticMethod.
            ConstantCP methodInfo = (ConstantCP)this.cl.getConstantPool().getConstant(index);
            ConstantClass classInfo = (ConstantClass)this.cl.getConstantPool().getConstant(methodInfo.getClassIndex());
            String type = ((ConstantUtf8)this.cl.getConstantPool().getConstant(classInfo.getNameIndex())).getBytes();
            //Zjistit, jakeho typu je class hardclass ci softclass
            
            Class cl = classManager.getClass(type);
            if( cl instanceof HardClass ){
                callStackLevel.set(bytecode, method.getClassInfo(), interpreterReferences, stack, specialLocalVars ,specialFrom);
            }
            else{
                SoftReference.runStaticMethod((SoftClass)cl, method, interpreterReferences, stack, classManager);
            }
            if( log.isTraceEnabled() )
                log.trace("Ukoncuje se: " + method.getClassInfo().getName() + "::" + method.getName());
        }
        
    }
    @Override
    public void getStaticVariable(String name, InterpreterStack stack, References references) throws Exception {
        StaticVariableInfo varInfo = this.staticVariableOffsets.get(name);
        
        if(varInfo == null ){
            this.superClass.getStaticVariable(name, stack, references);
            return;
        }
        if( StaticManager.getInstance().getStatic(getName(),name, varInfo, stack, references, staticDataLength, numStaticReferences, referenceConverter))
            return;
            
        // Values are widened to stack slots. byte, boolean and short are sign-extended to int, and
        // char is zero-extended. float shares the int path as raw bits, and double shares the long
        // path.
        switch( varInfo.getType() ){
            case 'Z' : 
            case 'B':
                byte byteData = staticData.get(varInfo.getOffset());
                stack.write((int)byteData);
                break;
            case 'C' : 
            case 'S':
                short shortData = staticData.getShort(varInfo.getOffset());
                // A char holding 0xFFFF is read as short -1, and the mask turns it into 65535; a
                // short -1 stays -1.
                stack.write(varInfo.getType() == 'C' ? shortData & 0xFFFF : (int )shortData);
                break;
                
            case 'D' :
            case 'J':
                
                long longData = staticData.getLong(varInfo.getOffset());
                stack.write(longData);
                break;
            case 'F' :
            case 'I':                
                int intData = staticData.getInt( varInfo.getOffset());
                stack.write(intData);
                break;
                
            case '[':
            case 'L':
                Reference ref = staticReferences[varInfo.getOffset()];
                // The stored Reference is registered again in the caller's reference table, and
                // the new handle is pushed.
                stack.write(references.putReference(ref)); 
                break;
            default :
                break;  
        }
    }
    
    @Override
    public void setStaticVariable(String name, InterpreterStack stack, References references) throws Exception {
        StaticVariableInfo varInfo = this.staticVariableOffsets.get(name);

        // Names not declared static here are looked up in the superclass, as for reads.
        if(varInfo == null ){
            this.superClass.setStaticVariable(name, stack, references);
            return;
        }
        // StaticManager is asked first with varInfo exactly as looked up here.
        if( StaticManager.getInstance().setStatic(getName(), name, varInfo, stack, references, staticDataLength, numStaticReferences, referenceConverter)){
            return;
        }
        
        switch( varInfo.getType() ){
            
            case 'Z' : 
            case 'B':
                // Booleans and bytes keep only the low 8 bits of the popped int; for example, 300
                // is stored as 44.
                byte byteData = (byte)stack.readInt();
                staticData.put( varInfo.getOffset(), byteData);
                break;
            case 'C' : 
            case 'S':
                // Chars and shorts keep the low 16 bits; the read path later decides whether to
                // sign-extend or zero-extend them.
                short shortData = (short)stack.readInt();
                staticData.putShort(varInfo.getOffset(), shortData );
                break;
                
            case 'D' :
            case 'J':
                
                long longData =  stack.readLong();
                staticData.putLong( varInfo.getOffset(), longData);
                break;
            case 'F' :
            case 'I':
                
                int intData = stack.readInt();
                staticData.putInt( varInfo.getOffset(), intData);
                break;
                
            case '[':
            case 'L':
                // The popped value is a handle into the caller's reference table; the Reference
                // object itself is what gets stored, not the handle.
                int refIndex = stack.readRef();
                Reference ref = references.getReference(refIndex);
                
                this.staticReferences[varInfo.getOffset()] = ref;
                break;
            default :
                break;  
        }
 
        
    }
    /**
     * Key shared by the methods map and its lookups, for example "toString*()Ljava/lang/String;";
     * name and descriptor together keep overloads apart.
     */
    private  String getMethodKey( String name, String descriptor){
        return   name+"*"+descriptor;
    }

}
