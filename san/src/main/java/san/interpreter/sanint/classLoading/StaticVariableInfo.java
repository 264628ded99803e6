package san.interpreter.sanint.classLoading;

/**
 * Place of a static field of a class: a reference slot number or a byte offset into the class's
 * static data.
 */
public class StaticVariableInfo {

    private final char type;
    private final int offset;

    public StaticVariableInfo(char type, int offset) {
        this.type = type;
        this.offset = offset;
    }

    public char getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }
}
