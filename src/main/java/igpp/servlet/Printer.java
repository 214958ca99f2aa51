package igpp.servlet;

import java.io.PrintWriter;

// Prints text to the console, or to the writer it is given.
public class Printer
{
	// Where the text goes.
	private PrintWriter mWriter = new PrintWriter(System.out, true);

	// Send the text to the given writer from now on.
	public void setOut(PrintWriter writer)
	{
		mWriter = writer;
	}

	// Print a line of text.
	public void println(String text)
	{
		mWriter.println(text);
	}
}
