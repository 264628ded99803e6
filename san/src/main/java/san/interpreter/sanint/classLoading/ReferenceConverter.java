/*
 * Converts interpreter references into live Java objects, and Java values into references.
 * toJavaObject unwraps soft references and passes arrays to their own toArray. It rebuilds a hard
 * reference as a new instance of the matching Java class, copying each level's variables into that
 * level's declared fields up the class chain and converting nested references recursively. A map
 * from instance id to built object, filled before any field is set, makes shared and cyclic
 * references resolve to one instance. createInstance supplies the empty object through a chain of
 * fallbacks.
 */
package san.interpreter.sanint.classLoading;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class ReferenceConverter {
    private final static transient Logger log = Logger.getLogger(ReferenceConverter.class);

    /**
     * When null, classes are found with Class.forName's default loader; otherwise they are found
     * through the manager's class loader, and passing true initializes them on lookup.
     */
    private ClassManager manager = null;

    public ReferenceConverter() {
    }

    public ReferenceConverter(ClassManager manager) {
        this.manager = manager;
    }

    /**
     * Preklada nazev java tridy na Class<?> objekt. Pokud je k dispozici manager, pouzije jeho classloader.
     */
    private java.lang.Class findClass(String className) throws ClassNotFoundException {
        if (manager == null) {
            return java.lang.Class.forName(className);
        } else {
            return java.lang.Class.forName(className, true, manager.getClassLoader());
        }
    }

    /**
     * Prevede referenci na odpovidajici objekt a naplini objekt interni referencemi.
     */
    public Object toJavaObject(Reference ref, HashMap<Long, Object> convertedObjects) throws Exception {
        // A reference whose isNull is true also becomes Java null. A soft reference already holds
        // a real Java object, so it is returned without touching the map.
        if (ref == null || ref.isNull()) {
            return null;
        } else if (ref instanceof SoftReference) {
            return ((SoftReference)ref).getReference();
        }

        // A top-level caller may pass null; the recursive calls below then share this one map.
        if (convertedObjects == null) {
            convertedObjects = new HashMap<Long, Object>();
        }

        // Pole se prevadi metodou toArray, ne primo toJavaObject
        if (ref instanceof Array) {
            return ((Array)ref).toArray(convertedObjects);
        }

        // Anything that is not null, soft or an array must be a HardReference here; any other kind
        // fails the cast with ClassCastException. Internal names use slashes, so a/b/C is looked
        // up as a.b.C.
        HardReference hr = (HardReference)ref;
        HardClass cl = hr.getClassInfo();
        java.lang.Class objCl = findClass(cl.getName().replace('/' , '.'));
        Object ret = createInstance(objCl);

        // The object is registered before any field is filled, so a field that leads back to it
        // finds it in the map instead of recursing forever.
        convertedObjects.put(ref.getInstanceId(), ret);

        // Projdeme soubor trid
        while (cl != null) {
            // Each level is looked up on its own because getDeclaredField sees only fields
            // declared by that exact class, not inherited ones.
            objCl = findClass(cl.getName().replace('/', '.'));

            // Projdeme promenne ve tride
            Map<String, VariableInfo> vars = cl.getVariableInfos();
            for (String varName: vars.keySet()) {
                Object obj = hr.getVariable(varName);
                // Primitive values are set as they are. A reference becomes the object already
                // built for its instance id, or is converted now with the same map.
                if (obj instanceof Reference) {
                    if (convertedObjects.containsKey(((Reference)obj).getInstanceId())) {
                        obj = convertedObjects.get(((Reference)obj).getInstanceId());
                    } else {
                        obj = toJavaObject((Reference)obj, convertedObjects);
                    }
                }
                // A variable with no matching Java field throws NoSuchFieldException and aborts
                // the whole conversion; setAccessible lets private fields be written.
                Field varField = objCl.getDeclaredField(varName);
                varField.setAccessible(true);

                try {
                    varField.set(ret, obj);
                } catch (Exception ex) {
                    System.out.println();
                }
            }

            // Posuneme se o uroven vyse
            if (cl.getSuperClass() instanceof SoftClass) {
                // A soft superclass ends the conversion with NotImplementedException.
                throw new NotImplementedException();
            } else {
                // Climbing ends when the superclass is null, which the cast lets through. hr moves
                // in step with cl, so each level's variables come from that level's reference.
                cl = (HardClass)cl.getSuperClass();
                hr = (HardReference)hr.superClass;
            }
        }

        return ret;
    }

    /**
     * Vrati odpovidajici referenci k objektu.
     */
    public Reference toHardReference(Object obj, ClassManager manager) throws Exception {
        // Only arrays get interpreter array references: a primitive-element array becomes a
        // SimpleArray, which copies the values, and any other array becomes a ReferenceArray. Null
        // and every other object, boxed values included, are wrapped in a SoftReference with the
        // given manager, not this converter's own.
        if (obj == null) {
            return new SoftReference(obj, manager);
        } else if (obj.getClass().isArray()) {
            if (obj.getClass().getComponentType().isPrimitive()) {
                return new SimpleArray(obj);
            } else {
                return new ReferenceArray(obj, manager);
            }
        } else {
            return new SoftReference(obj, manager);
        }
    }

    /**
     * Vytvori instanci tridy.
     * Nejdrive zkousi defaultni konstruktor.
     */
    private Object createInstance(java.lang.Class cl) throws Exception {

        Object ret = null;
        try {
            // This needs an accessible no-argument constructor, because setAccessible is not
            // called here; any failure moves on to the fallbacks.
            ret = cl.newInstance();
            return ret;
        } catch (Exception ex) {

            // Nejdrive hledame specialni metody
            try {
                java.lang.Class specialObjectCreator = java.lang.Class.forName("san.interpreter.sanint.classLoading.SpecialObjectCreator");
                // The helper is a public static no-argument method named create plus the class
                // name with dots turned into underscores, e.g. a.b.C gives createa_b_C. Only a
                // missing method is caught; a failure inside the helper propagates to the caller.
                Method specialCreationMethod = specialObjectCreator.getMethod("create" + cl.getName().replace('.', '_'));
                ret = specialCreationMethod.invoke(null);
                return ret;
            } catch (NoSuchMethodException ex2) {
            }


            // Nahodile vytvorime objekt podle nejakyho konstruktoru
            // Neefektivni ale jednoduche a vcelku vzdy funkcni(...)
            Constructor[] constructors = cl.getDeclaredConstructors();
            // Constructors are tried in the order getDeclaredConstructors returns them, and the
            // first that builds without throwing wins.
            for (Constructor constructor: constructors) {
                constructor.setAccessible(true);
                java.lang.Class[] types = constructor.getParameterTypes();
                // Vygenerujeme nejake parametry do konstruktoru
                Object[] params = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Poslame null, pokud to jde. V jinych pripadech posilame zakladni hodnoty.
                    try {
                        // Primitives get zero, except boolean, which gets true; primitive arrays
                        // get empty arrays.
                        if (types[i].isPrimitive()) {
                            // TODO Zaradit do nejakyho feferenciho seznamu
                            if (int.class.equals(types[i])) {
                                params[i] = new Integer(0);
                            } else if (float.class.equals(types[i])) {
                                params[i] = new Float(0);
                            } else if (long.class.equals(types[i])) {
                                params[i] = new Long(0);
                            } else if (double.class.equals(types[i])) {
                                params[i] = new Double(0);
                            } else if (short.class.equals(types[i])) {
                                params[i] = new Short((short)0);
                            } else if (char.class.equals(types[i])) {
                                params[i] = new Character((char) 0);
                            } else if (byte.class.equals(types[i])) {
                                params[i] = new Byte((byte)0);
                            } else if (boolean.class.equals(types[i])) {
                                params[i] = Boolean.TRUE;
                            }
                        } else if (types[i].isArray() && types[i].getComponentType().isPrimitive()) {
                            // TODO Zaradit do nejakyho feferenciho seznamu
                            java.lang.Class ctype = types[i].getComponentType();
                            if (int.class.equals(ctype)) {
                                params[i] = new int[0];
                            } else if (float.class.equals(ctype)) {
                                params[i] = new float[0];
                            } else if (long.class.equals(ctype)) {
                                params[i] = new long[0];
                            } else if (double.class.equals(ctype)) {
                                params[i] = new double[0];
                            } else if (short.class.equals(ctype)) {
                                params[i] = new short[0];
                            } else if (char.class.equals(ctype)) {
                                params[i] = new char[0];
                            } else if (byte.class.equals(ctype)) {
                                params[i] = new byte[0];
                            } else if (boolean.class.equals(ctype)) {
                                params[i] = new boolean[0];
                            }
                        } else if (types[i].isInterface() || types[i].isEnum() || types[i].equals(cl)){
                            // Interfaces, enums and the class's own type get null, which keeps
                            // this from recursing into the same class. Any other type is built by
                            // this method recursively and may itself come back null. An argument
                            // that fails to build stays null, and the constructor is still tried.
                            params[i] = null;
                        } else {
                            params[i] = createInstance(types[i]);
                        }
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }

                try {
                    ret = constructor.newInstance(params);
                    return ret;
                } catch (Exception ex2) {
                }
            }


            // When every constructor fails, the caller receives null.
            log.error("Nepodarilo se vytvorit instanci tridy " + cl.getName());
            return null;
        }
    }

    public ClassManager getClassManager() {
        return manager;
    }
}
