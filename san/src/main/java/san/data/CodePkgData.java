package san.data;

/**
 * Content of a code package with the extension of its file (spk or bsh).
 */
public class CodePkgData extends TransmitData {

	private final String extension;

	public CodePkgData(byte[] data, String extension) {
		super(data);
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
