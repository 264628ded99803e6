package handlers;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

/**
 * Test application: each line it prints tells how the interpreter took an exception to its
 * handler.
 */
public class Handlers implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		PrintWriter out = applicationAPI.getStdOut();
		try {
			try {
				throw new IllegalStateException("inner");
			} catch (NumberFormatException e) {
				out.println("wrong handler");
			}
		} catch (IllegalStateException e) {
			out.println("nested " + e.getMessage());
		}
		try {
			out.println("never " + depth(3));
		} catch (IllegalArgumentException e) {
			out.println("caller " + e.getMessage());
		}
		try {
			"abc".substring(5);
		} catch (StringIndexOutOfBoundsException e) {
			out.println("host " + e.getClass().getName());
		}
		int finallyRuns = 0;
		try {
			try {
				throw new RuntimeException("passed");
			} finally {
				finallyRuns++;
			}
		} catch (RuntimeException e) {
			out.println("finally " + finallyRuns + " " + e.getMessage());
		}
		try {
			out.println("never " + 1 / (finallyRuns - 1));
		} catch (ArithmeticException e) {
			out.println("divisor " + e.getMessage());
		}
		out.println("handlers done");
	}

	private int depth(int level) {
		if (level == 0) {
			throw new IllegalArgumentException("deep");
		}
		return depth(level - 1) + 1;
	}
}
