package igpp.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import igpp.servlet.SmartHttpServlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class QRCreate extends SmartHttpServlet 
{
	// Application specific variables.
	private String     mVersion     = "1.0.0";
	private String     mOverview    = "Render a string as a QR code.";
	private String     mAcknowledge = "Development funded by NASA's VMO project at UCLA.";
	
	// QR generation settings.
	private String mText = null;
	private Boolean mVerbose = false;
	private int mWidth = 150;
	private int mHeight = 150;
	private OutputStream mOutput = null;
	
	// Command line arguments.
	Options mAppOptions = new Options();

	// Constructor.
	public QRCreate()
	{
		super();
		mAppOptions.addOption(null, "help"    , false, "Dispay this text");
		mAppOptions.addOption("v", "verbose"  , false, "Verbose. Show status at each step.");
		mAppOptions.addOption("t", "text"     , true , "Text. The text to encode.");
		mAppOptions.addOption("o", "output"   , true , "Output. Output the image to a file.");
		mAppOptions.addOption("w", "width"    , true , "Width. The width (x) of the output the image.");
		mAppOptions.addOption("h", "height"   , true , "Height. The height (y) of the output the image.");
	}
	
	// Main public static routine for executing as a standalone application.
	public static void main(String[] args) 
	{
		// Create the application object.
		QRCreate me = new QRCreate();
		
		// The base name of the output file.
		String outfile = "qrcode";
		
		// A convenience object to simplify parsing arguments
		CommandLineParser parser = new PosixParser();
		
		try 
		{
			// Parse the command line arguments.
			CommandLine line = parser.parse(me.mAppOptions, args);
			
			// If asked for verbose output.
			if (line.hasOption("v") == true)
			{
				// Set the verbose flag.
				me.mVerbose = true;
			}
			
			// If asked for help.
			if (line.hasOption("help") == true)
			{
				// Print the parameter list and leave.
				me.showHelp();
				return;
			}
			
			// If asked for the text to use.
			if (line.hasOption("t") == true)
			{
				// Get the user inputed input.
				me.mText = line.getOptionValue("t");
			}
			
			// If asked for the outputfile to use.
			if (line.hasOption("o") == true)
			{
				// Get the user inputed output file.
				outfile = line.getOptionValue("o");
			}
			
			// If asked for the width.
			if (line.hasOption("w") == true)
			{
				// Get the user inputed width.
				me.mWidth = Integer.parseInt(line.getOptionValue("w"));
			}
			
			// If asked for the height.
			if (line.hasOption("h") == true)
			{
				// Get the user inputed height.
				me.mHeight = Integer.parseInt(line.getOptionValue("h"));
			}
			
			// If we have a name for the output file.
			if (outfile != null)
			{
				// Create an output stream for the file.
				me.mOutput = new FileOutputStream(outfile + ".png");
			}
			
			// Do the work of the application.
			me.doAction();
			
			// Close the output file.
			me.mOutput.close();
		}
		catch(Exception exp) 
		{
			exp.printStackTrace();
		}
	}

	// Method to display the application parameters.
	public void showHelp() 
	{
		// Print the version and overview information.
		System.out.println("");
		System.out.println(this.getClass().getName() + "; Version: " + mVersion);
		System.out.println(mOverview);
		System.out.println("");
		System.out.println("Usage: java " + this.getClass().getName() + " [options]");
		System.out.println("");
		
		// Print the usage directions.
		System.out.println("Options:");
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(this.getClass().getName(), mAppOptions);
		System.out.println("");
		
		// Print the acknowledgements.
		System.out.println("Acknowledgements:");
		System.out.println(mAcknowledge);
		System.out.println("");
	}


	// Method to render the text as a QR code image to the output stream.
	public void doAction()
	{
		try 
		{
			// Initialize variables.
			String imageFormat = "png";
			
			if (mVerbose == true)
				System.out.println("QRCreate: " + mText);
			
			// Make the qr code.
			BitMatrix bitMatrix = 
				new QRCodeWriter().encode(mText, 
									      BarcodeFormat.QR_CODE, 
									      mWidth, 
									      mHeight);
			
			// Write the results.
			MatrixToImageWriter.writeToStream(bitMatrix,  
	                 imageFormat, 
	                 mOutput);
		} 
		catch (Exception e) 
		{
			System.out.println(e.getMessage());
		}
	}
	// ************************************************************************
	// Servlet Methods
	// ************************************************************************
	// Method to transmit the capabilities document.
	public void sendCapabilities(String uri) throws Exception
	{
		// Create an array of the required parameters.
		String[] param = {"help", "text"};
		
		// Create an array of the secure parameters.
		ArrayList<String> aware = null; 
		
		// Send the capabilities document.
		sendCapabilities(uri, mOverview, mAcknowledge, param, aware);
	}
	
	// Name.
	@Override
	public String getServletInfo() {
		return "Generates a Quick Read (QR) code for the passed text.";
	}

    // Initialization.
	@Override
    public void init() throws ServletException {
    	super.init();
	}
    
	// Reset everything back to the created values before 
	// setting it back from the servlet request.
	public void reset()
	{
		mText = null;
		mWidth = 150;
		mHeight = 150;
	}

    // Method to pull the values from a request.
    public void setFromRequest(HttpServletRequest request)
    {
		// Clear the settings back to the defaults.
		reset();
		// And then set the settings.
		setText  (request.getParameter("t"));
		setText  (request.getParameter("text"));
		setWidth (request.getParameter("x"));
		setWidth (request.getParameter("width"));
		setHeight(request.getParameter("y"));
		setHeight(request.getParameter("height"));
    }    
	
	// Public method to handle post request.
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            doAction(request, response);
       	} 
        catch (IOException i)
       {
    	   throw i;
       }
       catch(Exception ex)
        {
        	throw new ServletException(ex);
        }
    }

    // Method to handle get request.
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try 
        {
        	doAction(request, response);
       	} 
        catch (IOException i)
       {
    	   throw i;
       }
       catch(Exception ex)
        {
    	   ex.printStackTrace();
        	throw new ServletException(ex);
        }
   }
    
    public synchronized void doAction(HttpServletRequest request, 
    		             HttpServletResponse response)
           throws Exception
    {   	
		// Get the settings.
		setFromRequest(request);

		// If asked for help.
        if (request.getParameter("h") != null)
        {
            // Set the response output.
            mOut.setOut(response.getWriter());
            // Set the output content type.
            response.setContentType("text/html");
            // Show the capabilities and leave.
        	sendCapabilities(request.getRequestURI());
        	// and return.
        	return;
        }

		// Set the default text if none received from servlet request.
    	if (mText == null)
    	{
    		mText = request.getRequestURL().toString();
    		int n = mText.lastIndexOf('.');
    		if (n > mText.lastIndexOf('/'))
    			mText = mText.substring(0, n);
    	}
    	
    	// Setup the output file.
		mOutput = response.getOutputStream();
    	// Set the response.
    	response.setContentType("image/png");
		// Do the work.
    	doAction();
    }

    public synchronized void doAction(HttpServletResponse response)
            throws Exception
	{
    	// Setup the output file.
		mOutput = response.getOutputStream();
    	// Set the response.
    	response.setContentType("image/png");
		// Render the image to the output.
    	doAction();
	}

	// ****************************************************************
    // ****************************************************************
	// Getters/setters.
    // ****************************************************************
	public Boolean getVerbose()
	{
		return mVerbose;
	}
	public void setVerbose(Boolean value)
	{
		mVerbose = value;
	}
	
	public String getText()
	{
		return mText;
	}
	public void setText(String value)
	{
		if (value != null)
			mText = value;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	public void setWidth(int value)
	{
		mWidth = value;
	}
	public void setWidth(String value)
	{
		if (value != null)
		{
			try 
			{
				setWidth(Integer.parseInt(value));
			}
			catch(Exception e) {}
		}
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	public void setHeight(int value)
	{
		mHeight = value;
	}
	public void setHeight(String value)
	{
		if (value != null)
		{
			try 
			{
				setHeight(Integer.parseInt(value));
			}
			catch(Exception e) {}
		}
	}
	
	public OutputStream getOutput()
	{
		return mOutput;
	}
	public void setOutput(OutputStream value)
	{
		mOutput = value;
	}
	
	// ****************************************************************
    // ****************************************************************
	// End Getters/setters.
    // ****************************************************************
}
