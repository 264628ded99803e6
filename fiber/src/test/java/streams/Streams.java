package streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

/**
 * Test application: writes values with the object streams the capsule applications use and
 * prints what it reads back.
 */
public class Streams implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		PrintWriter out = applicationAPI.getStdOut();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeBoolean(true);
			oos.writeLong(1234567890123L);
			oos.writeInt(-7);
			oos.writeUTF("payload");
			oos.writeByte(5);
			oos.write(new byte[] { 9, 8, 7 });
			oos.close();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			boolean b = ois.readBoolean();
			long l = ois.readLong();
			int i = ois.readInt();
			String s = ois.readUTF();
			int by = ois.readByte();
			byte[] rest = new byte[3];
			int n = ois.read(rest);
			out.println("read " + b + " " + l + " " + i + " " + s + " " + by + " " + n + ":" + rest[0] + rest[1] + rest[2]);
		} catch (Exception e) {
			out.println(e);
		}
	}
}
