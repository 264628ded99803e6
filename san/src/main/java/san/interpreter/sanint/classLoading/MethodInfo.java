package san.interpreter.sanint.classLoading;

import com.sun.org.apache.bcel.internal.classfile.CodeException;
import com.sun.org.apache.bcel.internal.classfile.ConstantPool;
import com.sun.org.apache.bcel.internal.classfile.Method;

/**
 * Zapouzdrene data bezicich metod
 */
public class MethodInfo {

    /**
     * "Nativni" metoda
     */
    Method method;
    /**
     * Jmeno metody
     */
    String cachedName = null;
    /**
     * Delsi verze signatury metody - jeji popis
     */
    String cachedDescriptor = null;
    /**
     * Trida, ve ktere je metoda deklarovana
     */
    HardClass currentClass;

    /**
     * Dotted name of the class the method belongs to
     */
    String className;

    /**
     * Vytvori novou strukturu popisujici metodu / funkci bez kodu
     * @param name Jmeno metody
     * @param descriptor Popis metody
     * @param className Trida metody
     */
    MethodInfo(String name, String descriptor, String className) {
        // Built without code, for a method of a host class: only the names and the descriptor
        // are usable, it is neither native nor abstract. The getters that dereference method,
        // such as isStatic or getConstants, fail.
        this.cachedName = name;
        this.cachedDescriptor = descriptor;
        this.className = className;
        method = null;
    }

    MethodInfo(Method method, HardClass currentClass) {
        this.method = method;
        this.cachedName = method.getName();
        this.cachedDescriptor = method.getSignature();
        this.currentClass = currentClass;
        this.className = currentClass.getName().replace('/', '.');
    }

    /**
     * Vraci bytecode metody
     * @return Bytecode metody
     */
    public byte[] getByteCode() {
        // Abstract and native methods, and those of host classes, have no code.
        if(method == null || method.getCode() == null) return null;
        return method.getCode().getCode();
    }

    public int getMaxLocals() {
        // A method without code still gets one local slot.
        if(method == null) return 1;
        return method.getCode().getMaxLocals();
    }

    /**
     * Vraci offset jmena metody v konstantach tridy
     * @return Offset jmena metody
     */
    public int getNameIndex() {
        return method.getNameIndex();
    }

    /**
     * Vraci jmeno metody
     * @return Jmeno metody
     */
    public java.lang.String getName() {
        return cachedName;
    }

    /**
     * Vraci offset popisu metody v konstantach tridy
     * @return Offset popisu metody
     */
    public int getDescriptorIndex() {
        return method.getSignatureIndex();
    }

    /**
     * Vraci popis metody
     * @return Popis metody
     */
    public java.lang.String getDescriptor() {
        return cachedDescriptor;
    }

    /**
     * Vraci informace o tride, ve ktere je metoda deklarovana
     * @return Informace o tride
     */
    public HardClass getClassInfo() {
        return currentClass;
    }

    public boolean isNative() {
        return method != null && method.isNative();
    }

    public boolean isStatic() {
        return method.isStatic();
    }

    public boolean isAbstract() {
        return method != null && method.isAbstract();
    }

    /**
     * Vraci konstanty tridy (pro nalezeni jmena a signatura metody)
     * @return Konstanty tridy
     */
    public ConstantPool getConstants() {
        return method.getConstantPool();
    }

    /**
     * The handlers of the method's code, in the order they are tried.
     */
    public CodeException[] getExceptionTable() {
        return method.getCode().getExceptionTable();
    }

    /**
     * Vraci celkovou delku parametru metody + prip. predavanou referenci
     * @return Pocet bytu argumentu
     * @throws java.lang.Exception Neznamy typ argumentu
     */
    public int getArgumentsLength() throws Exception {

      // Sums the byte lengths of the parameters between '(' and the last ')'. Each parameter
      // counts at least 4 bytes. abs covers the negative length that marks references. An array
      // counts once for its '[' and its element descriptor is skipped.
      String descStr = cachedDescriptor;
      int ret = 0;
      String desc = descStr.substring(1, descStr.lastIndexOf(')'));
      for(int i = 0; i < desc.length(); i++) {
            ret += Math.max(4,Math.abs(HardClass.getVariableLength(desc.charAt(i))));
            if(desc.charAt(i) == '[') {
                while(desc.charAt(i) == '[') i++;
            } 
            if(desc.charAt(i) == 'L') {
                while(desc.charAt(i) != ';') i++;
            }
        }
      return ret;
    }

    @Override
    public java.lang.String toString() {
        java.lang.String ret = "Name: " + this.cachedName + "\n";
        ret += "Descriptor: " + this.cachedDescriptor + "\n";
        return ret;
    }

    // Obecne konstanty
    public static final String nameInit = "<init>";
    public static final String nameClinit = "<clinit>";
}
