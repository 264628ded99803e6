package san.interpreter.sanint.classLoading;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Reprezentuje tridu, ktera neni k dispozici, pouze jeji soft reprezentace.
 * Jedna se o tridu, ktera poskytuje volani trid z Java core API.
 * Vsechny metody tohoto objeku by mely "volat" metody standardniho tridniho objektu, kdezt je v tomto pripade
 * vhodne vyuzit reflexy.
 */
public class SoftClass implements Class {
    /**
     * Wraps an already loaded Java class whose members are reached only through reflection.
     */
    ClassManager manager;
    java.lang.Class thisClass;

    /**
     * Takes an internal name with '/' separators, e.g. "java/lang/String". The single-argument
     * forName resolves it through this class's own loader, never the manager's.
     */
    public SoftClass(String type, ClassManager manager) throws ClassNotFoundException {

        // TODO preeskapovat, pokud je to potreba
        thisClass = java.lang.Class.forName(type.replace('/', '.'));
        this.manager = manager;
    }

    public SoftClass(java.lang.Class cl, ClassManager manager) {
        this.thisClass = cl;
        this.manager = manager;
    }

    public ClassManager getClassManager() {
        return manager;
    }

    @Override
    public MethodInfo getMethod(String name, String descriptor) {
        // A fresh MethodInfo is returned without checking the class, so an unknown name only shows
        // up later, when getMethod(MethodInfo) or getConstructor runs.
        return new MethodInfo(name, descriptor, getName());
    }


    /**
     * Vrati nazev aktualni tridy.
     */
    @Override
    public String getName() {
        return thisClass.getName();
    }

    /**
     * Spusti metodu, tato metoda zde nikdy neni volana, proto vyhodi vyjimku.
     */
    @Override
    public void runMethod(int index, References interpreterReferences, InterpreterStack stack, LocalVars localVars, boolean staticMethod, boolean virtualMethod, san.core.Process process) throws Exception {
        throw new Exception("SoftClass.runMethod - cannot interpret methods of soft classes");
    }

    /**
     * Vrati konstruktor
     * TODO Preskakovat mezi tridami programu a java core...
     */
    public Constructor getConstructor(MethodInfo method) throws Exception {
        // Declared constructors, matched by exact parameter types: interpreted JDK code calls
        // package-private ones too, e.g. String(byte[], byte).
        java.lang.Class [] classes = translateDescriptor(method);
        return thisClass.getDeclaredConstructor(classes);
    }

    /**
     * Vrati metodu.
     * TODO Preskakovat mezi tridami programu a java core...
     */
    public Method getMethod(MethodInfo method) throws Exception {
        java.lang.Class [] classes = translateDescriptor(method);
        // Walks upward with getDeclaredMethod, so non-public inherited methods are found too. An
        // interface has no superclass: its superinterfaces' methods come from getMethod, which
        // throws NoSuchMethodException when no type declares the method.
        java.lang.Class temp = thisClass;
        while(temp != null) {
            try {
                return temp.getDeclaredMethod(method.cachedName, classes);
            } catch (NoSuchMethodException ex) {
                if (temp.getSuperclass() == null) {
                    break;
                }
                temp = temp.getSuperclass();
            }
        }
        return thisClass.getMethod(method.cachedName, classes);
    }

    /**
     * Prelozi textove vyjadreni typu pro parametry na seznam java typů, které jsou třídy parametrů zadaného programu.
     *
     * Format, do ktereho me preklada, je dan v polozce method.cachedDescriptor.
     */
    public java.lang.Class [] translateDescriptor(MethodInfo method) throws Exception {
        ArrayList<java.lang.Class> classes = new ArrayList<java.lang.Class>();
        // Only the text between the first '(' and the last ')' is parsed, and the return type is
        // ignored. For example, "(I[JLjava/lang/String;)V" gives int, long[], String.
        String type = method.cachedDescriptor;

        // Pokusime se najit zacatek a konec zavorek se seznamem typu parametru
        type = type.substring(type.indexOf('(') + 1, type.lastIndexOf(')'));


        for (int i = 0; i < type.length(); i++) {
            switch (type.charAt(i)) {
                case 'B':
                    classes.add(byte.class);
                    break;
                case 'C':
                    classes.add(char.class);
                    break;
                case 'D':
                    classes.add(double.class);
                    break;
                case 'F':
                    classes.add(float.class);
                    break;
                case 'I':
                    classes.add(int.class);
                    break;
                case 'J':
                    classes.add(long.class);
                    break;
                case 'L':
                    int from = i + 1;
                    // i lands on ';', and the loop increment then moves past it. A missing ';'
                    // makes substring throw.
                    i = type.indexOf(';', from);
                    // Reference parameter types are also resolved through this class's own loader.
                    java.lang.Class cl = java.lang.Class.forName(type.substring(from, i).replace('/', '.'));
                    classes.add(cl);
                    break;
                case 'S':
                    classes.add(short.class);
                    break;
                case 'Z':
                    classes.add(boolean.class);
                    break;
                case '[':
                    // getArrayClass vraci index za typem pole, cyklus ho sam zvysi
                    i = getArrayClass(type, i, classes) - 1;
                    break;
                default:
                    throw new Exception("SoftClass.translateDescriptor - unknown type");
            }
        }

        return classes.toArray(new java.lang.Class[0]);
    }

    /**
     * Prida do seznamu tridu pole podle typu, ktery zacina na zadanem indexu.
     * @return index v retezci za prelozenym typem pole.
     */
    public int getArrayClass(String type, int i, ArrayList<java.lang.Class> classes) throws Exception {
        // All leading '[' are skipped, but only a one-dimensional array class is added, so "[[I"
        // yields int[].
        while (type.charAt(i) == '[') {
            i++;
        }
        switch (type.charAt(i)) {
            case 'B':
                classes.add(byte [].class);
                break;
            case 'C':
                classes.add(char[].class);
                break;
            case 'D':
                classes.add(double[].class);
                break;
            case 'F':
                classes.add(float[].class);
                break;
            case 'I':
                classes.add(int[].class);
                break;
            case 'J':
                classes.add(long[].class);
                break;
            case 'L':
                int from = i + 1;
                i = type.indexOf(';', from);
                // forName expects the binary array name, e.g. "[Ljava.lang.String;".
                java.lang.Class cl = java.lang.Class.forName("[L" + type.substring(from, i).replace('/', '.') + ";");
                classes.add(cl);
                break;
            case 'S':
                classes.add(short [].class);
                break;
            case 'Z':
                classes.add(boolean [].class);
                break;
            default:
                throw new Exception("SoftClass.getArrayClass - unknown type.");
        }

        // Returns the index after the element type. For "[I" starting at 0 it returns 2; for 'L',
        // i sits on ';' so the result is just past it.
        return i + 1;
    }

    /**
     * Zjistuje, zda může být zadaný typ castnut na objekt třídy SoftClass.
     */
    @Override
    public boolean canBeCasted(String type) {
        // The name and the superclass chain are compared first, then the implemented interfaces.
        if (thisClass.getName().equals(type)) {
            return true;
        }

        java.lang.Class superClass = thisClass.getSuperclass();
        while (superClass != null) {
            if (superClass.getCanonicalName().equals(type)) {
                return true;
            }
            superClass = superClass.getSuperclass();
        }

        try {
            return java.lang.Class.forName(type, false, thisClass.getClassLoader()).isAssignableFrom(thisClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void getStaticVariable(String name, InterpreterStack stack, References references) throws Exception {
        // Fields declared by this class, package-private ones too, as interpreted JDK classes
        // read them. Primitives are pushed directly, with booleans pushed as 1 or 0.
        Field field = thisClass.getDeclaredField(name);
        SoftReference.makeAccessible(field, field.getModifiers());
        Type fieldType = field.getGenericType();

        if (fieldType.equals(int.class)) {
            stack.write(field.getInt(null));
        } else if (fieldType.equals(float.class)) {
            stack.write(field.getFloat(null));
        } else if (fieldType.equals(double.class)) {
            stack.write(field.getDouble(null));
        } else if (fieldType.equals(long.class)) {
            stack.write(field.getLong(null));
        } else if (fieldType.equals(boolean.class)) {
            if (field.getBoolean(null)) {
                stack.write(1);
            } else {
                stack.write(0);
            }
        } else if (fieldType.equals(byte.class)) {
            stack.write(field.getByte(null));
        } else if (fieldType.equals(char.class)) {
            stack.write(field.getChar(null));
        } else if (fieldType.equals(short.class)) {
            stack.write(field.getShort(null));
        } else {
            Object obj = field.get(null);
            // Every read wraps the value in a new reference, an array in an interpreter array,
            // registers it, and pushes whatever putReference returns.
            stack.write(references.putReference(new ReferenceConverter().toHardReference(obj, manager)));
        }
    }

    @Override
    public void setStaticVariable(String name, InterpreterStack stack, References references) throws Exception {
        // TODO Implement
        throw new NotImplementedException();
    }
}
