package CalreNor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class CalreNor_2
{
  static Relay fromRemoteClient = null;

  static Relay fromRemoteServer = null;

  public static void main(String args[])
  {
    if(args.length == 3)
      {
	System.out.println(args[0]+" "+args[1]+" "+args[2]);
	// This blocks until one client is accepted or listening fails, so the remote connection is
	// always opened second.
	startLocalServer(Integer.parseInt(args[0]));
	connectToRemoteServer(args[1], Integer.parseInt(args[2]));
      }
    else
      {
	System.out.println("2001 127.0.0.1 23");
	startLocalServer(2001);
	connectToRemoteServer("127.0.0.1", 23);
      }
  }

  public static String negotiate(Socket s)
  {
    String serverResponse = null;

    // Telnet command codes as signed bytes, e.g. IAC 255 is -1 and WONT 252 is -4.
    int IAC = -1;
    int DONT = -2;
    int DO = -3;
    int WONT = -4;
    int WILL = -5;

    try
      {
	BufferedInputStream bis = new BufferedInputStream(s.getInputStream());
	OutputStream os = s.getOutputStream();

	byte b[] = new byte[3];

	byte c[] = null;

	int available;

	while(true)
	  {
	    // The mark lets text that is not a command be pushed back and kept as response text.
	    bis.mark(b.length);

	    // The reads wait for the server: a command is read whole, a text of any length is kept,
	    // and a close ends negotiating.
	    if((available = bis.read(b, 0, 1)) > 0 && (b[0] != IAC || bis.readNBytes(b, 1, 2) == 2))
	      {
		if(b[0] == IAC)
		  {
		    // refuse every option the server asks us to enable
		    if(b[1] == DO)
		      {
			// Only the command byte changes, so IAC DO 24 is answered with IAC WONT 24.
			b[1] = (byte)WONT;

			os.write(b);
		      }
		  }
		else
		  {
		    bis.reset();

		    available = bis.available();

		    c = new byte[available];

		    bis.read(c);

		    serverResponse = new String(c);

		    serverResponse = serverResponse.trim();

		    break;
		  }
	      }
	    else
	      {
		break;
	      }
	  }

      }
    catch(IOException ie)
      {
      }

    return serverResponse;
  }

  public static void startLocalServer(int port)
  {
    ServerSocket ss = null;
    Socket s = null;

    try
      {
	ss = new ServerSocket(port);
      }
    catch(IOException ie)
      {
	return;
      }

    while(s == null)
      {
	try
	  {
	    s = ss.accept();
	  }
	catch(IOException ie)
	  {
	  }
      }

    // Only one client is served, so later ones are refused instead of left waiting.
    try
      {
	ss.close();
      }
    catch(IOException ie)
      {
      }

    InputStream in = null;

    OutputStream out = null;

    try
      {
	in = s.getInputStream();
	out = s.getOutputStream();
      }
    catch(IOException ie)
      {
	return;
      }

    if((in == null) || (out == null))
      {
	return;
      }
    else
      {
	fromRemoteClient = new Relay(in, out);
      }
  }

  public static void connectToRemoteServer(String host, int port)
  {
    String serverResponse = null;

    Socket s = null;

    try
      {
	s = new Socket(host, port);
      }
    catch(IOException ie)
      {
	// With no server to relay to, the client is let go instead of hearing its own bytes back.
	if(fromRemoteClient != null)
	  {
	    try
	      {
		fromRemoteClient.getOutputStream().close();
	      }
	    catch(IOException ioe)
	      {
	      }
	  }

	return;
      }

    InputStream in = null;

    OutputStream out = null;

    try
      {
	in = s.getInputStream();
	out = s.getOutputStream();
      }
    catch(IOException ie)
      {
	return;
      }

    if((in == null) || (out == null))
      {
	return;
      }
    else
      {
	if(port == 23)
	  {
	    serverResponse = negotiate(s);
	  }

	if(serverResponse != null)
	  {
	    if(fromRemoteClient == null)
	      {
		return;
	      }
	    else
	      {
		OutputStream os = fromRemoteClient.getOutputStream();

		OutputStreamWriter osw = new OutputStreamWriter(os);

		try
		  {
		    osw.write(serverResponse, 0, serverResponse.length());

		    osw.flush();
		  }
		catch(IOException ie)
		  {
		  }
	      }
	  }

	if(fromRemoteClient == null)
	  {
	    return;
	  }
	else
	  {
	    // cross-wire the two connections
	    OutputStream os = fromRemoteClient.getOutputStream();

	    // The client relay first echoed back to the client; now it feeds the server, and the new
	    // relay sends server output to the client.
	    fromRemoteClient.setOutputStream(out);

	    fromRemoteServer = new Relay(in, os);
	  }
      }
  }
}
