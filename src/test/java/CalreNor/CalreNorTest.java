/*
 * Tests a port relay whose main waits for one local client, connects it to a remote host and port,
 * and then copies bytes both ways. Each test runs main on its own thread, connects as the client
 * and plays the remote server from a ServerSocket. main must return before traffic is checked, so
 * the relaying keeps running after main ends. One test drives Relay directly to check that its
 * output can be switched while it runs.
 */
package CalreNor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A hung accept or read fails the test after 20 seconds instead of stalling the whole run.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CalreNorTest
{
  /**
   * The thread of the latest main run, kept so that tests can join it.
   */
  Thread main = null;

  @BeforeEach
  public void reset()
  {
    // The field is static, so without this reset a value left by one test would carry into the
    // next.
    CalreNor_2.fromRemoteClient = null;
  }

  /**
   * Port 0 lets the system pick a free port, which is closed again so that main can listen on it.
   */
  static int freePort() throws Exception
  {
    try(ServerSocket s = new ServerSocket(0))
      {
	return s.getLocalPort();
      }
  }

  // main blocks until its one client comes, so it runs on its own thread while the client connects.
  Socket start(int localPort, String... args) throws Exception
  {
    main = new Thread(() -> CalreNor_2.main(args));
    main.start();

    // ConnectException means main is not listening yet, so this retries every 10 ms.
    while(true)
      {
	try
	  {
	    return new Socket("127.0.0.1", localPort);
	  }
	catch(ConnectException ce)
	  {
	    Thread.sleep(10);
	  }
      }
  }

  static String read(InputStream in, int n) throws Exception
  {
    // ISO-8859-1 maps each byte to one char, so n bytes give n chars.
    return new String(in.readNBytes(n), "ISO-8859-1");
  }

  @Test
  public void relaysBothWays() throws Exception
  {
    int local = freePort();

    try(ServerSocket peer = new ServerSocket(0))
      {
	Socket client = start(local, "" + local, "127.0.0.1", "" + peer.getLocalPort());
	Socket server = peer.accept();
	main.join();

	server.getOutputStream().write("hi".getBytes());
	assertEquals("hi", read(client.getInputStream(), 2));

	client.getOutputStream().write("yo".getBytes());
	assertEquals("yo", read(server.getInputStream(), 2));

	// a closed side ends the relay and lets the other side go
	server.close();
	assertEquals(-1, client.getInputStream().read());
      }
  }

  @Test
  public void defaultsNegotiateTelnet() throws Exception
  {
    // With no arguments, main listens on 2001 and connects to port 23, as this test relies on.
    try(ServerSocket peer = new ServerSocket(23))
      {
	Socket client = start(2001);
	Socket server = peer.accept();

	server.getOutputStream().write(new byte[] {-1, -3, 24, -1, -5, 1, 'l', 'o', 'g', 'i', 'n', ':', ' '});
	// The join comes after the server's first output, because main returns only once negotiation
	// has seen it.
	main.join();

	// the trimmed text, then the server's next byte; the client's byte follows IAC WONT 24 at once
	server.getOutputStream().write('$');
	// The text "login: " loses its trailing space and '$' follows, giving 7 chars.
	assertEquals("login:$", read(client.getInputStream(), 7));
	client.getOutputStream().write('x');
	assertArrayEquals(new byte[] {-1, -4, 24, 'x'}, server.getInputStream().readNBytes(4));

	// a text shorter than a command is handed on while the server waits
	int local = freePort();
	client = start(local, "" + local, "127.0.0.1", "23");
	server = peer.accept();
	server.getOutputStream().write("$ ".getBytes());
	main.join();
	// The text "$ " arrives as the single char "$".
	assertEquals("$", read(client.getInputStream(), 1));

	// a server that closes while negotiating lets the client go
	local = freePort();
	client = start(local, "" + local, "127.0.0.1", "23");
	peer.accept().close();
	main.join();
	assertEquals(-1, client.getInputStream().read());
      }
  }

  @Test
  public void letsClientGoWhenRemoteIsDown() throws Exception
  {
    int local = freePort();

    // The second free port is closed again, so nothing listens there and connecting fails.
    Socket client = start(local, "" + local, "127.0.0.1", "" + freePort());
    main.join();

    assertEquals(-1, client.getInputStream().read());
  }

  @Test
  public void relaySwapsOutput() throws Exception
  {
    PipedOutputStream feed = new PipedOutputStream();
    ByteArrayOutputStream first = new ByteArrayOutputStream();
    ByteArrayOutputStream second = new ByteArrayOutputStream();

    Relay relay = new Relay(new PipedInputStream(feed), first);

    feed.write('a');
    // Waiting for 'a' to reach first ensures the switch happens after it was copied.
    while(first.size() == 0)
      Thread.sleep(1);

    relay.setOutputStream(second);

    feed.write('b');
    while(second.size() == 0)
      Thread.sleep(1);

    assertEquals("a", first.toString());
    assertEquals("b", second.toString());
  }
}
