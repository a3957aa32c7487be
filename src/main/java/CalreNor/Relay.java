package CalreNor;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Relay extends Thread
{
  InputStream in = null;
  volatile OutputStream out = null;
  BufferedInputStream input = null;

  public Relay(InputStream in, OutputStream out)
  {
    this.in = in;
    this.out = out;
    this.input = new BufferedInputStream(in);

    // Starting here means bytes flow as soon as the relay is built, going to the given stream
    // until setOutputStream swaps it.
    this.start();
  }

  public OutputStream getOutputStream() {
    return out;
  }

  /**
   * The loop reads out for each chunk, so a swap applies from the next chunk.
   */
  public void setOutputStream(OutputStream out) {
    this.out = out;
  }

  public void run()
  {
    byte[] buffer;
    int available;
    int read;

    while(true)
      {

	try
	  {
	    // wait until a chunk has been forwarded, then pause briefly
	    while(true)
	      {
		while((available = input.available()) <= 0)
		  {
		    // wait in read for the next byte, so a closed stream ends the relay
		    input.mark(1);

		    if(input.read() < 0)
		      throw new EOFException();

		    input.reset();
		  }

		System.out.println(available);
		buffer = new byte[available];
		read = input.read(buffer);

		if(read > 0)
		  {
		    out.write(buffer, 0, read);

		    out.flush();

		    break;
		  }
	      }
	  }
	catch(IOException ie)
	  {
	    // the connection is gone, so close both ends and end the relay
	    try
	      {
		in.close();
		out.close();
	      }
	    catch(IOException ioe)
	      {
	      }

	    return;
	  }

	try
	  {
	    sleep(1);
	  }
	catch(InterruptedException ie)
	  {
	  }
      }
  }
}
