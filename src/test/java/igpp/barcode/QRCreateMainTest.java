/*
 * Drives the command-line entry point of QRCreate, capturing everything it prints and reading back
 * the PNG it writes into a temporary folder. Decoding each image with the zxing reader checks both
 * its size and its encoded text.
 */
package igpp.barcode;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QRCreateMainTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Kept so restore can put the real streams back after each test, even one that fails.
	 */
	private final PrintStream mStdout = System.out;
	private final PrintStream mStderr = System.err;

	// Decode an image with zxing's own reader; it must be of the given size.
	static String decode(BufferedImage image, int width, int height) throws Exception
	{
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
			new BufferedImageLuminanceSource(image)))).getText();
	}

	// Run main and return what it printed to standard output and error.
	private String run(String... args)
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams share one buffer, so errors and usage text land in print order with normal
		// output.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		QRCreate.main(args);
		return printed.toString();
	}

	@After
	public void restore()
	{
		System.setOut(mStdout);
		System.setErr(mStderr);
	}

	@Test
	public void writesVerboseImageOfSizeThatDecodesToText() throws Exception
	{
		// No extension is given here, because main is expected to add .png to this base name.
		String base = mFolder.getRoot() + "/hello";
		String printed = run("-v", "-t", "hello world", "-o", base, "-w", "200", "-h", "120");
		assertEquals("QRCreate: hello world", printed.trim());
		assertEquals("hello world", decode(javax.imageio.ImageIO.read(new File(base + ".png")), 200, 120));
		
		// The long name sets the height too.
		run("-t", "x", "-o", base, "--height", "300");
		// Only the height is set, so the width falls back to 150.
		assertEquals("x", decode(javax.imageio.ImageIO.read(new File(base + ".png")), 150, 300));
	}

	@Test
	public void helpPrintsOnlyTheUsage()
	{
		String base = mFolder.getRoot() + "/help";
		String printed = run("--help", "-o", base);
		assertTrue(printed.contains("usage: igpp.barcode.QRCreate"));
		// Here -h is the short form of height, so help has only its long name.
		assertTrue(printed.contains("    --help ") && printed.contains(" -h,--height <arg> "));
		assertFalse(printed.contains("Exception"));
		assertFalse(new File(base + ".png").exists());
	}

	@Test
	public void emptyTextIsReported()
	{
		assertTrue(run("-t", "", "-o", mFolder.getRoot() + "/empty").contains("Found empty contents"));
	}
}
