package opcodes;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

/**
 * Test application: each line it prints is what instructions gave for values that the interpreter
 * once took wrongly.
 */
public class Opcodes implements IApplication, Child {

	static char mark = '\uFFFE';

	long count = 5;

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		PrintWriter out = applicationAPI.getStdOut();
		String[][] grid = new String[2][3];
		out.println("grid " + grid.length + "x" + grid[0].length);
		float zero = args.length;
		float nan = zero / zero;
		double dnan = nan;
		out.println("nan " + (nan < 1f) + " " + (nan > 1f) + " " + (dnan < 1) + " " + (dnan > 1));
		char c = (char) (200 + args.length);
		out.println("char " + (int) c + " " + (int) mark);
		out.println("switch " + pick(1000) + " " + pick(70000) + " " + pick(7) + " " + range(201));
		long before = count++;
		out.println("long " + before + " " + count);
		Sub.shared = 7;
		out.println("static " + Base.shared());
		Object text = "text";
		out.println("interfaces " + (this instanceof Parent) + " " + (text instanceof CharSequence));
		out.println("class path " + (new streams.Streams() != null));
		out.println("opcodes done");
	}

	static String pick(int key) {
		switch (key) {
		case 1000:
			return "thousand";
		case 70000:
			return "far";
		case 5:
			int[] fill = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50 };
			return "five " + fill.length;
		default:
			return "other";
		}
	}

	static String range(int key) {
		switch (key) {
		case 200:
			return "a";
		case 201:
			return "b";
		case 202:
			return "c";
		default:
			return "none";
		}
	}
}

interface Parent {
}

interface Child extends Parent {
}

class Base {
	static int shared;

	static int shared() {
		return shared;
	}
}

class Sub extends Base {
}
