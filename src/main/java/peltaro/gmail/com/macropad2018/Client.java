/*
 * Connects a TCP socket to a server, runs a line-based handshake, and then either reports a ping
 * result or keeps a session open. In a session, a background thread writes "ping" every three
 * seconds while the calling thread blocks in readLoop, passing each received line to ClientNotify.
 * The shared AtomicBoolean stop ends both loops. disconnectHandled tells readLoop that a read
 * error came from a deliberate close. Every outcome is reported through ClientNotify callbacks,
 * and start does not return until the session ends, so MainActivity runs it on its own thread.
 */
package peltaro.gmail.com.macropad2018;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class Client {
    PrintWriter printWriter;
    BufferedReader reader;
    static final String appName="macropad2018";
    ClientNotify clientNotify;
    Socket sc;
    /**
     * Both values are milliseconds for the connect call and are static, so they apply to every
     * Client; pingTimeout replaces timeout when isPing is set.
     */
    public static int timeout=2000;
    public static int pingTimeout=2000;
    boolean isPing;
    int port;
    String serverName, serverApp;
    String IP;
    /**
     * The reader thread and the keep-alive thread both poll this flag; AtomicBoolean makes a set
     * on one thread visible to the other.
     */
    AtomicBoolean stop =new AtomicBoolean(false);
    /**
     * disconnect sets this before closing the socket, so the exception the blocked read then
     * throws is not reported as a second failure.
     */
    boolean disconnectHandled =false;
    String clientName ;
     public Client(String IP, int port, ClientNotify clientNotify, boolean isPing,String clientName) {
        this.clientName=clientName;
        this.IP = IP;
        this.port = port;
        this.isPing = isPing;
        // The socket is created unconnected and start connects it; a closed Socket cannot be
        // reused, so each attempt needs a new Client, which startClient provides.
        sc = new Socket();
        this.clientNotify = clientNotify;
    }
    public void start(){
        InetSocketAddress address = new InetSocketAddress(IP, port);
        int timeoutval;
        try{
            timeoutval=timeout;
            if(isPing)timeoutval=pingTimeout;
            try{
                sc.connect(address,timeoutval);
            }
            catch(ConnectException e){
                System.out.println("OOOOPS");
                // A refused connection sets stop so the rest of start is skipped; other connect
                // errors, such as a timeout or an unknown host, reach the outer catch and call
                // disconnect instead.
                clientNotify.onConnectionFailed("Connection refused");
                stop.set(true);
                sc.close();
            }
                if(!stop.get()) {
                    // readLoop treats a read timeout as a lost connection, so a server that sends
                    // nothing for 10 seconds ends the session.
                    sc.setSoTimeout(10000);
                    printWriter = new PrintWriter(sc.getOutputStream());
                    reader = new BufferedReader(new InputStreamReader(sc.getInputStream()));

                    // handshake: server sends its name and app, client answers with its name and app
                    serverName = reader.readLine();
                    serverApp = reader.readLine();
                    // The embedded "\n" makes this one println send two lines: clientName, then
                    // appName.
                    printWriter.println(clientName+"\n" + appName);
                    printWriter.flush();
                    // A third line tells the server whether this is only a ping; in that case
                    // start returns after the callback without running either loop.
                    if (isPing) {
                        printWriter.println("true");
                        printWriter.flush();
                        clientNotify.onPingSuccess(serverName, serverApp, IP);
                    }
                    else {
                        printWriter.println("false");
                        printWriter.flush();
                        clientNotify.onConnectionSuccess(serverName);
                        // The keep-alive thread must start first, because readLoop blocks this
                        // thread until stop is set.
                        keepAliveLoop();
                        readLoop();
                    }
                }
        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
        }
    }
    public void keepAliveLoop(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PrintWriter does not throw on write failure, so a broken socket does not end
                // this loop; it ends only when stop is seen, checked after each 3 s sleep.
                while(!stop.get()) {
                    try {
                        Thread.sleep(3000);
                        printWriter.println("ping");
                        printWriter.flush();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void disconnect() {
        // Set before the callback and the close so that readLoop, woken by the closed socket,
        // skips its own failure report.
        disconnectHandled =true;
        clientNotify.onConnectionFailed("disconnect");
        stop.set(true);
        try{sc.close();}
        catch(IOException|NullPointerException e){
            e.printStackTrace();
        }
    }
    public void readLoop() {
        while(!stop.get()){
            try{
                String ms =reader.readLine();
                // A null line means the server closed the stream; an empty line is handled the
                // same way as null.
                if(ms!=null&&ms.length()>0)clientNotify.onMessageRecived(ms);
                else{
                    // This path closes the socket without calling disconnect; setting stop lets
                    // the while condition end the loop on the next check.
                    if((ms==null||ms.length()==0)&&!disconnectHandled) {
                        clientNotify.onConnectionFailed("null message");
                        stop.set(true);
                        sc.close();
                    }
                }
            } catch (Exception e){
                // A read timeout disconnects whether or not disconnectHandled is already set.
                if(e instanceof SocketTimeoutException){
                    disconnect();
                }
                else if(!disconnectHandled){
                    // A SocketException is the expected result of closing the socket from another
                    // thread, so its stack trace is not printed.
                    if(!(e instanceof SocketException))e.printStackTrace();
                    disconnect();
                }
            }
        }
    }
    /**
     * Writing on a new thread keeps network I/O off the UI thread that calls this; each message
     * gets its own thread, so two quick sends may reach the server in either order.
     */
    public void send(final String message){
        new Thread(new Runnable() {
            @Override
            public void run() {
                printWriter.println(message);
                printWriter.flush();
            }
        }).start();
    }
}
