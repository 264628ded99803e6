/*
 * Holds one interpreted object instance of a loaded class. Primitive fields live in a byte buffer
 * at offsets supplied by the class info, and reference fields live in a separate Reference array
 * whose slot is the same field offset. The fields inherited from each superclass sit in a chained
 * superClass instance, so a lookup by name that misses this level is handed upward. Field widths
 * are 1, 2, 4 or 8 bytes, and -4 marks a reference. fromObject walks the chain level by level,
 * copying values back from a host Java object after native code has changed it.
 */
package san.interpreter.sanint.classLoading;

import com.sun.org.apache.bcel.internal.classfile.ConstantClass;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class HardReference extends Reference {
    ByteBuffer data;
    HardClass classInfo;
    /**
     * Pole parent + interface
     */
    Reference superClass;
    /**
     * Pole reference na jine instance
     */
    Reference[] references;
    
    public HardReference(ClassManager cm, HardClass classInfo) {
        // The buffer gets at least one byte even for a class with no primitive fields.
        this.data = ByteBuffer.allocate(Math.max(1,classInfo.getDataLength()));
        this.classInfo = classInfo;
        this.references = new Reference[classInfo.getNumReferences()];

        // Each reference slot starts as a SoftReference wrapping null, so every slot holds a
        // Reference object before any field is set.
        for (int i = 0; i < references.length; i++) {
            // TODO: optimalizovat aby se soft reference vytvarely az pri pristupu
            references[i] = new SoftReference(null);
        }

        // The inherited part is a separate instance created through the class manager; for a class
        // with no superclass it stays null.
        if(classInfo.getSuperClass() != null) {
            superClass = cm.createReference(classInfo.getSuperClass()); 
        }
    }

    /**
     * Vraci 4bytovou promennou z instance
     * @param index Index promenne v k tride
     * @return Integer hodnota
     */
    public int getField4B(int index) {
        // The offset is a byte position in data, and ByteBuffer reads it in its default big-endian
        // order.
        int i = this.classInfo.getVariableOffset(index);
        return data.getInt(i);
    }

    /**
     * Vraci 8bytovou promennou z instance
     * @param index Index promenne v k tride
     * @return Long hodnota
     */
    public long getField8B(int index) {
        int i = this.classInfo.getVariableOffset(index);
        return data.getLong(i);
    }

    /**
     * Vraci promennou typu reference na objekt
     * @param index Index promenne v k tride
     * @return Reference na objekt
     */
    public Reference getReference(int index) {
        // For reference fields the offset is used as a slot in references, not as a byte position.
        int i = this.classInfo.getVariableOffset(index);
        return this.references[i];
    }

    /**
     * Nastavi 4bytovou promennou z instance
     * @param index Index promenne v k tride
     * @param value Nastavovana int hodnota
     */
    public void setField4B(int index, int value) {
        int i = this.classInfo.getVariableOffset(index);
        this.data.putInt(i, value);
    }

    /**
     * Nastavi 8bytovou promennou z instance
     * @param index Index promenne v k tride
     * @param value Nastavovana long hodnota
     */
    public void setField8B(int index, long value) {
        int i = this.classInfo.getVariableOffset(index);
        this.data.putLong(i, value);
    }

    /**
     * Nastavi promennou typu reference
     * @param index Index promenne v k tride
     * @param value Nastavovana reference
     */
    public void setReference(int index, HardReference value) {
        int i = this.classInfo.getVariableOffset(index);
        this.references[i] = value;
    }

    public HardClass getClassInfo() {
        return classInfo;
    }

    @Override
    public java.lang.String toString() {
        return classInfo.getName();
    }

    @Override
    public boolean checkCast(Class cl, int index) {
        //TODO: implementovat HardReference.checkCast
        return false;
    }

    @Override
    public void getVariable(HardClass currentClass, int index, InterpreterStack stack, References refs) throws Exception{
        // The index is resolved against currentClass, the caller's numbering, and then looked up
        // by name. A field index taken from one class therefore still finds the field on an
        // instance of a subclass.
        int length = currentClass.getVariableLength(index);
        getVariable(currentClass.getVariableName(index), length, stack, refs);
    }

    @Override
    public void getVariable(String name, int length, InterpreterStack stack, References refs) throws Exception {
        // A negative offset means this level does not declare the name. The superClass part then
        // repeats the same check, walking up the chain until some level declares it.
        int i = classInfo.getVariableOffset(name);
        if(superClass == null) {
            System.out.println();
        }
        if (i < 0) superClass.getVariable(name, length, stack, refs);
        else getVariable(i, length, stack, refs);
    }

    /**
     * Reads one field of this level only, without delegating upward, and boxes it by its
     * descriptor type character. For 'Z', any nonzero byte is true. An unknown type character
     * throws.
     */
    public Object getVariable(String name) throws Exception{
        VariableInfo info = classInfo.getVariableInfos().get(name);
        switch (info.getType()) {
            case 'B' :return new java.lang.Byte(data.get(info.getOffset()));
            case 'C' :return new java.lang.Character(data.getChar(info.getOffset()));
            case 'D' :return new java.lang.Double(data.getDouble(info.getOffset()));
            case 'F' :return new java.lang.Float(data.getFloat(info.getOffset()));
            case 'I' :return new java.lang.Integer(data.getInt(info.getOffset()));
            case 'J' :return new java.lang.Long(data.getLong(info.getOffset()));
            case 'L' :
            case '[' : return references[info.getOffset()];
            case 'S' :return new java.lang.Short(data.getShort(info.getOffset()));
            case 'Z' :
                byte byteData = data.get(info.getOffset());
                if(byteData == 0) return Boolean.FALSE;
                return Boolean.TRUE;
            default : throw new Exception();
        }
    }

    /**
     * The length picks the width read at offset; for example, length 2 pushes the short stored
     * there. Length -4 registers the referenced instance in refs and pushes its handle instead.
     */
    protected void getVariable(int offset, int length, InterpreterStack stack, References refs) throws Exception{

        switch (length) {
            case 1: stack.write(data.get(offset)); break;
            case 2: stack.write(data.getShort(offset)); break;
            case 4: stack.write(data.getInt(offset)); break;
            case 8: stack.write(data.getLong(offset)); break;
            // reference se oznacuje zapornou delkou
            case -4: stack.write(refs.putReference(references[offset])); break;
            default: throw new Exception("Error: getVariable - variable with length " + length + " not recognized.");
        }
    }

    /**
     * This mirrors getVariable: the caller's field index becomes a name and a length, which then
     * go through the level-by-level name lookup.
     */
    public void setVariable(HardClass currentClass, int index, InterpreterStack stack, References refs, long value) throws Exception{
        String name = currentClass.getVariableName(index);
        int length = currentClass.getVariableLength(index);
        setVariable(name, length, stack, refs, value);
    }


    public void setVariable(String name, int length, InterpreterStack stack, References refs, long value) throws Exception {
        int i = classInfo.getVariableOffset(name);
        if(i < 0) {
            superClass.setVariable(name, length, stack, refs, value);
        } else {
            setVariable(i, length, stack, refs, value);
        }
    }

    /**
     * The long value is narrowed by a cast, so length 1 with value 0x1FF stores the byte 0xFF. For
     * -4 the value is a handle into refs, and the instance it names goes into the slot.
     */
    public void setVariable(int offset, int length, InterpreterStack stack, References refs, long value) throws Exception {
        switch (length) {
            case 1: data.put(offset, (byte)value); break;
            case 2: data.putShort(offset, (short)value); break;
            case 4: data.putInt(offset, (int)value); break;
            case 8: data.putLong(offset, value); break;
            // reference se oznacuje zapornou delkou
            case -4: this.references[offset] = refs.getReference((int)value); break;
            default: throw new Exception("Error: setVariable - variable with length " + length + " not recognized.");
        }
    }

    @Override
    public boolean isNull() {
        return data == null;
    }

    @Override
    public Reference getSuperReference() throws Exception {
        return superClass;
    }

    @Override
    public void fromObject(HashMap<Long, Object> convertedObjects, Object newData) throws Exception {
        // cl and href climb the hierarchy together, so the class info used for lookups always
        // matches the instance part being written.
        HardClass cl = classInfo;
        HardReference href = this;
        java.lang.Class objCl = null;

        while(cl != null) { //jdeme postupne pres nadtridy
            Object obj;
            // Without a map, the same host object serves every level. With a map, the entry for
            // this level's instance id is removed, so it is consumed once.
            if(convertedObjects == null) obj = newData;
            else obj = convertedObjects.remove(href.getInstanceId());
            // Missing the host object for a level ends the copy.
            if(obj == null) return;
            // Each level's fields are declared by the host class of that level.
            objCl = (objCl == null) ? obj.getClass() : objCl.getSuperclass();
            Map<String, VariableInfo> vars = cl.getVariableInfos();

            for(String name : vars.keySet()) {
                Object objVar = href.getVariable(name); //dohledame atribut v aktualni trise
                // The field must be declared directly on that class, or NoSuchFieldException is
                // thrown.
                Field varField = objCl.getDeclaredField(name); 
                Type varFieldType = varField.getGenericType();
                varField.setAccessible(true);
                if(objVar instanceof Reference) {
                    Reference ref = (Reference) objVar;
                    // A reference field is copied only when it is non-null and a host object was
                    // recorded for its instance id; the referenced instance is then refreshed
                    // recursively.
                    if(ref.isNull()) continue;
                    Object obj2;
                    if(convertedObjects == null) obj2 = null;
                    else obj2 = convertedObjects.get(ref.getInstanceId());
                    if(obj2 == null) continue;
                    ref.fromObject(convertedObjects, obj2);
                    continue;
                }
                    
                // The host field's type picks exactly one matching line, and the width passed
                // equals the field's interpreted length. A boolean is stored as 1 or 0. A float or
                // double is stored as its raw bits, so 1.0f goes in as Float.floatToIntBits(1.0f).
                if(varFieldType.equals(int.class)) href.setVariable(name,4,null,null,varField.getInt(obj));
                if(varFieldType.equals(boolean.class)) href.setVariable(name,1,null,null,varField.getBoolean(obj)?1:0);
                if(varFieldType.equals(byte.class)) href.setVariable(name,1,null,null,varField.getByte(obj));
                if(varFieldType.equals(char.class)) href.setVariable(name,2,null,null,varField.getChar(obj));
                if(varFieldType.equals(short.class)) href.setVariable(name,2,null,null,varField.getShort(obj));
                if(varFieldType.equals(long.class)) href.setVariable(name,8,null,null,varField.getLong(obj));
                if(varFieldType.equals(float.class)) href.setVariable(name,4,null,null,Float.floatToIntBits(varField.getFloat(obj)));
                if(varFieldType.equals(double.class)) href.setVariable(name,8,null,null,Double.doubleToLongBits(varField.getDouble(obj)));
            }

            // A superclass loaded as a SoftClass cannot be walked here and raises
            // NotImplementedException.
            if(cl.getSuperClass() instanceof SoftClass) throw new NotImplementedException();
            cl = (HardClass)cl.getSuperClass();
            href = (HardReference)href.superClass;
        }
    }

    @Override
    public boolean isInstanceOf(HardClass currentClass, int classIndex) throws Exception {
        // classIndex is a constant pool index of currentClass pointing at a class constant. The
        // resolved name, in the dotted form canBeCasted takes, is checked against this instance's
        // class hierarchy.
        ConstantClass clConst = (ConstantClass)currentClass.getConstants().getConstant(classIndex);
        // The constant resolves to the internal name with slashes; for example, java/lang/String
        // becomes java.lang.String.
        String className = clConst.getBytes(currentClass.getConstants());
        return classInfo.canBeCasted(className.replace('/', '.'));
    }
}
