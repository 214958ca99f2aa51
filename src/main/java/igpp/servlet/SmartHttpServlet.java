package igpp.servlet;

import java.util.ArrayList;

import javax.servlet.http.HttpServlet;

// A servlet that can also describe itself with a capabilities document.
public class SmartHttpServlet extends HttpServlet
{
	// Where the output goes.
	protected Printer mOut = new Printer();

	// Method to write the capabilities document as HTML.
	public void sendCapabilities(String uri, String overview, String acknowledge, 
			String[] param, ArrayList<String> aware) throws Exception
	{
		// Print the name and the overview.
		mOut.println("<html><head><title>" + uri + "</title></head><body>");
		mOut.println("<h1>" + uri + "</h1>");
		mOut.println("<p>" + overview + "</p>");
		
		// Print the parameters.
		mOut.println("<h2>Parameters</h2><ul>");
		for (String name : param) mOut.println("<li>" + name + "</li>");
		mOut.println("</ul>");
		
		// Print the secure parameters, if any.
		if (aware != null)
		{
			mOut.println("<h2>Secure parameters</h2><ul>");
			for (String name : aware) mOut.println("<li>" + name + "</li>");
			mOut.println("</ul>");
		}
		
		// Print the acknowledgements.
		mOut.println("<h2>Acknowledgements</h2>");
		mOut.println("<p>" + acknowledge + "</p>");
		mOut.println("</body></html>");
	}
}
