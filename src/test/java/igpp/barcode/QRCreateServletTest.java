package igpp.barcode;

import static igpp.barcode.QRCreateMainTest.decode;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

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
		when(mResponse.getWriter()).thenReturn(new PrintWriter(mBody, true));
	}

	// Send a GET or POST of the given parameters and return the decoded image of the given size.
	private String send(boolean post, String url, int width, int height, String... params) throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		for (int i = 0; i < params.length; i += 2)
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		when(request.getRequestURL()).thenReturn(new StringBuffer(url));
		when(request.getRequestURI()).thenReturn(url.replaceFirst("http://[^/]*", ""));
		mBody.reset();
		if (post) mServlet.doPost(request, mResponse);
		else mServlet.doGet(request, mResponse);
		if (width == 0) return mBody.toString();
		verify(mResponse, atLeastOnce()).setContentType("image/png");
		return decode(ImageIO.read(new ByteArrayInputStream(mBody.toByteArray())), width, height);
	}

	@Test
	public void getAndPostRenderTextAtSize() throws Exception
	{
		assertEquals("hello", send(false, "http://localhost/qrcode", 200, 120, "text", "hello", "width", "200", "height", "120"));
		assertEquals("posted", send(true, "http://localhost/qrcode", 180, 220, "t", "posted", "x", "180", "y", "220"));
	}

	@Test
	public void noTextEncodesTheUrlLessItsExtension() throws Exception
	{
		assertEquals("http://localhost/some/page", send(false, "http://localhost/some/page.png", 150, 150));
	}

	@Test
	public void helpSendsTheCapabilities() throws Exception
	{
		String page = send(false, "http://localhost/qrcode", 0, 0, "h", "");
		verify(mResponse).setContentType("text/html");
		assertTrue(page.contains("Render a string as a QR code."));
		assertTrue(page.contains("<li>help</li>") && page.contains("<li>text</li>"));
		assertTrue(page.contains("Development funded by NASA's VMO project at UCLA."));
	}

	@Test
	public void eachRequestStartsFromTheDefaultsAndBadWidthKeepsThem() throws Exception
	{
		assertEquals("a", send(false, "http://localhost/qrcode", 300, 150, "text", "a", "width", "300"));
		assertEquals("b", send(false, "http://localhost/qrcode", 150, 150, "text", "b", "width", "abc"));
	}

	@Test
	public void doActionRendersTheCurrentSettings() throws Exception
	{
		mServlet.setText("direct");
		mServlet.setWidth(160);
		mServlet.doAction(mResponse);
		verify(mResponse).setContentType("image/png");
		assertEquals("direct", decode(ImageIO.read(new ByteArrayInputStream(mBody.toByteArray())), 160, 150));
	}
}
