package com.wm.ps.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The file-name command of WmTestSuiteUtils prints a sample name and its sanitized form.
 */
public class WmTestSuiteUtilsTest {
	@Test
	public void mainPrintsSanitizedFilename() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Output is captured to compare it; autoflush makes every print reach the buffer.
		System.setOut(new PrintStream(captured, true));
		try {
			WmTestSuiteUtils.main(new String[0]);
		} finally {
			// Restored in finally so later tests print to the real console.
			System.setOut(out);
		}
		// Each of the three characters " : " becomes "_", giving "___".
		assertEquals("invalid : file ? name.txt -> invalid___file___name.txt", captured.toString().trim());
	}
}
