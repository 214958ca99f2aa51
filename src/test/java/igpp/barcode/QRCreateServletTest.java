/*
 * Exercises QRCreate as a servlet through mocked requests and a mocked response whose byte stream
 * and writer both feed one buffer. Each answer is then decoded as a PNG or read as the HTML
 * capabilities page. The tests cover long and short parameter names, the URL used when no text is
 * given, per-request defaults, a request overlapping another, and rendering straight from setters.
 */
package igpp.barcode;

import static igpp.barcode.QRCreateMainTest.decode;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class QRCreateServletTest
{
	private final QRCreate mServlet = new QRCreate();
	private final HttpServletResponse mResponse = mock(HttpServletResponse.class);
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception
	{
		// The response's body collects in mBody.
		when(mResponse.getOutputStream()).thenReturn(new ServletOutputStream()
		{
			public void write(int b) { mBody.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener listener) {}
		});
		// The capabilities page is written as text, so the writer also feeds mBody.
		when(mResponse.getWriter()).thenReturn(new PrintWriter(mBody, true));
	}

	// Send a GET or POST of the given parameters; the answer collects in mBody.
	private void send(boolean post, String url, String... params) throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Parameters come as name and value pairs, so an odd count fails. Any name that is not
		// stubbed returns null from the mock.
		for (int i = 0; i < params.length; i += 2)
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		when(request.getRequestURL()).thenReturn(new StringBuffer(url));
		when(request.getRequestURI()).thenReturn(url.replaceFirst("http://[^/]*", ""));
		// Clears the previous answer so that the next image is read from its own bytes alone.
		mBody.reset();
		if (post) mServlet.doPost(request, mResponse);
		else mServlet.doGet(request, mResponse);
	}

	// Decode the answer, a PNG of the given size.
	private String image(int width, int height) throws Exception
	{
		// The response mock is shared across sends in a test, so the content type may have been
		// set more than once.
		verify(mResponse, atLeastOnce()).setContentType("image/png");
		return decode(ImageIO.read(new ByteArrayInputStream(mBody.toByteArray())), width, height);
	}

	@Test
	public void getAndPostRenderTextAtSize() throws Exception
	{
		send(false, "http://localhost/qrcode", "text", "hello", "width", "200", "height", "120");
		assertEquals("hello", image(200, 120));
		send(true, "http://localhost/qrcode", "t", "posted", "x", "180", "y", "220");
		assertEquals("posted", image(180, 220));
	}

	@Test
	public void noTextEncodesTheUrlLessItsExtension() throws Exception
	{
		send(false, "http://localhost/some/page.png");
		assertEquals("http://localhost/some/page", image(150, 150));
		
		// A dot in the host is no extension.
		send(false, "http://127.0.0.1:8080/qrcode");
		assertEquals("http://127.0.0.1:8080/qrcode", image(150, 150));
	}

	@Test
	public void helpSendsTheCapabilities() throws Exception
	{
		send(false, "http://localhost/qrcode", "h", "");
		String page = mBody.toString();
		verify(mResponse).setContentType("text/html");
		assertTrue(page.contains("Render a string as a QR code."));
		assertTrue(page.contains("<li>help</li>") && page.contains("<li>text</li>"));
		assertTrue(page.contains("Development funded by NASA's VMO project at UCLA."));
	}

	@Test
	public void eachRequestStartsFromTheDefaultsAndBadWidthKeepsThem() throws Exception
	{
		send(false, "http://localhost/qrcode", "text", "a", "width", "300");
		assertEquals("a", image(300, 150));
		// The width of 300 must not carry over, and abc cannot be parsed, so this image is back to
		// 150 by 150.
		send(false, "http://localhost/qrcode", "text", "b", "width", "abc");
		assertEquals("b", image(150, 150));
	}

	@Test
	public void aRequestArrivingMidRenderKeepsToItsOwnSettings() throws Exception
	{
		// Request b comes in while a's image is about to be written, and waits for it.
		CountDownLatch read = new CountDownLatch(1);
		HttpServletRequest b = mock(HttpServletRequest.class);
		// The latch opens once b reads its text, which means b has begun taking its own settings.
		when(b.getParameter("text")).thenAnswer(i -> { read.countDown(); return "b"; });
		HttpServletResponse other = mock(HttpServletResponse.class);
		when(other.getOutputStream()).thenReturn(mock(ServletOutputStream.class));
		Thread thread = new Thread(() -> { try { mServlet.doGet(b, other); } catch (Exception e) {} });
		// Taken before the restubbing below, since calling getOutputStream inside the answer would
		// run that same answer again.
		ServletOutputStream stream = mResponse.getOutputStream();
		// Just before a writes its image, b is started and given up to one second to read its
		// parameters.
		when(mResponse.getOutputStream()).thenAnswer(i -> {
			thread.start();
			read.await(1, TimeUnit.SECONDS);
			return stream;
		});
		send(false, "http://localhost/qrcode", "text", "a");
		thread.join();
		// a must still decode to its own text at the default size, whatever b set in the meantime.
		assertEquals("a", image(150, 150));
	}

	@Test
	public void doActionRendersTheCurrentSettings() throws Exception
	{
		mServlet.setText("direct");
		mServlet.setWidth(160);
		// No request is involved here. The height was never set, so it stays at 150.
		mServlet.doAction(mResponse);
		verify(mResponse).setContentType("image/png");
		assertEquals("direct", image(160, 150));
	}
}
