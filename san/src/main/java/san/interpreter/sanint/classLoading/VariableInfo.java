package san.interpreter.sanint.classLoading;

/**
 * Place of an instance field in an object: a reference slot number or a byte offset into the
 * object's primitive data. The length is given by the callers but not needed once the offsets
 * are laid out.
 */
public class VariableInfo {

    private final int offset;
    private final char type;

    public VariableInfo(int length, int offset, char type) {
        this.offset = offset;
        this.type = type;
    }

    public int getOffset() {
        return offset;
    }

    public char getType() {
        return type;
    }
}
