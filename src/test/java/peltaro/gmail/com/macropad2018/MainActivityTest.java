package peltaro.gmail.com.macropad2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One test per job of the app, each through the real MainActivity, Client and ClientNotify,
 * against a server peer on 127.0.0.1:3346 that plays the desktop server's lines.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ServerSocket server;
    Socket peer;
    BufferedReader fromApp;
    PrintWriter toApp;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket();
        // Reuse lets the next test's setUp bind port 3346 again while the previous test's
        // connection may still be lingering in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 3346));
        // A SocketTimeoutException after 5 s fails the test instead of leaving accept blocked
        // forever when the app never connects.
        server.setSoTimeout(5000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws IOException {
        // The static client would otherwise survive into the next test and keep its socket open.
        if (MainActivity.client != null) MainActivity.client.disconnect();
        MainActivity.client = null;
        // Runs whatever callbacks the disconnect posted to the main thread before the listener
        // goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
        if (peer != null) peer.close();
    }

    void pressConnect() {
        ((EditText) activity.findViewById(R.id.editText)).setText("127.0.0.1");
        activity.findViewById(R.id.button).performClick();
    }

    /** Accepts the app, sends the server's name and app, and returns the three lines it answers. */
    List<String> handshake() throws IOException {
        // Blocks until the app dials in, so pressConnect or a started Client must come first.
        peer = server.accept();
        peer.setSoTimeout(5000);
        fromApp = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        toApp = new PrintWriter(peer.getOutputStream(), true);
        // The server speaks first with its name and then its app; the app answers only after
        // reading both.
        toApp.println("Desk");
        toApp.println("pad");
        return List.of(fromApp.readLine(), fromApp.readLine(), fromApp.readLine());
    }

    List<String> connect() throws IOException {
        pressConnect();
        List<String> answer = handshake();
        // Success shows as this toast, with the page shown and all three connect-screen widgets
        // hidden.
        await(() -> "CLIENT:onConnectionSuccess:".equals(ShadowToast.getTextOfLatestToast())
                && visible(R.id.page_include) && !visible(R.id.editText)
                && !visible(R.id.textView) && !visible(R.id.button));
        return answer;
    }

    /** Runs the main looper until the condition holds; the app's 10 s read timeout fits. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Each pass sleeps 10 ms so the app's socket thread can post its work, then idle runs
        // those posts on the main looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void awaitConnectScreen(String toast) {
        // The connect screen counts as restored only when the page is hidden, the three connect
        // widgets are back, and both the button layout and the static buttonNames are empty.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && !visible(R.id.page_include)
                && visible(R.id.editText) && visible(R.id.textView) && visible(R.id.button)
                && buttons(activity).isEmpty() && MainActivity.buttonNames.isEmpty());
    }

    /** Sends "addButton:" for each name, in the order that they then stand in. */
    void addButtons(String... names) {
        for (String name : names) toApp.println("addButton:" + name);
        awaitLabels(names);
    }

    void awaitLabels(String... labels) {
        await(() -> labels(activity).equals(List.of(labels)));
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static List<Button> buttons(MainActivity activity) {
        LinearLayout ll = activity.findViewById(R.id.button_LL);
        List<Button> buttons = new ArrayList<>();
        // The cast holds as long as button_LL contains only Buttons.
        for (int i = 0; i < ll.getChildCount(); i++) buttons.add((Button) ll.getChildAt(i));
        return buttons;
    }

    static List<String> labels(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (Button button : buttons(activity)) labels.add(button.getText().toString());
        return labels;
    }

    /** The next line from the app other than its keep-alive "ping". */
    String nextLine() throws IOException {
        String line;
        // At end of stream readLine gives null, which ends the loop and is returned, so callers
        // can assert that the app closed its side.
        do line = fromApp.readLine(); while ("ping".equals(line));
        return line;
    }

    @Test
    public void connectDoesHandshakeAndShowsPage() throws IOException {
        // The third answer line is the ping flag, which is "false" for a normal connection;
        // compare the ping client, which sends "true".
        assertEquals(List.of("CLIENT_NAME", "macropad2018", "false"), connect());
    }

    @Test
    public void failedOrRefusedConnectionKeepsConnectScreen() throws IOException {
        pressConnect();
        peer = server.accept();
        // A zero linger time makes close send a reset instead of an orderly end, which the app
        // reports as "disconnect".
        peer.setSoLinger(true, 0);
        peer.close();
        awaitConnectScreen("CLIENT:onConnectionFailed:disconnect");
        // With the listener closed, the second attempt has nothing to reach and is refused.
        server.close();
        pressConnect();
        awaitConnectScreen("CLIENT:onConnectionFailed:Connection refused");
    }

    @Test
    public void addButtonAddsEachNameOnceInStringOrder() throws IOException {
        connect();
        // The second "a" is dropped and the rest are sorted: "B" precedes "a" because uppercase
        // letters come first in String order.
        for (String name : new String[] {"a", "B", "a", "c"}) toApp.println("addButton:" + name);
        awaitLabels("B", "a", "c");
        assertEquals(List.of("B", "a", "c"), MainActivity.buttonNames);
    }

    @Test
    public void removeButtonRemovesThatNameOnly() throws IOException {
        connect();
        addButtons("a", "b");
        // A name that has no button is ignored and leaves the list unchanged.
        toApp.println("removeButton:x");
        toApp.println("removeButton:a");
        awaitLabels("b");
        assertEquals(List.of("b"), MainActivity.buttonNames);
    }

    @Test
    public void pressingButtonSendsDoFile() throws IOException {
        connect();
        addButtons("Build");
        buttons(activity).get(0).performClick();
        assertEquals("doFile:Build", nextLine());
    }

    @Test
    public void keepAlivePingsAndSilenceDisconnects() throws IOException {
        connect();
        // The app's first line after connecting is its keep-alive ping. The peer answers once and
        // then falls silent, so the app's read timeout eventually drops the connection and clears
        // the button.
        assertEquals("ping", fromApp.readLine());
        toApp.println("ping");
        addButtons("a");
        awaitConnectScreen("CLIENT:onConnectionFailed:disconnect");
    }

    @Test
    public void closedConnectionOrEmptyLineEndsIt() throws IOException {
        connect();
        addButtons("a");
        // An orderly close reaches the app as end of stream, reported as "null message", unlike
        // the reset below.
        peer.close();
        awaitConnectScreen("CLIENT:onConnectionFailed:null message");
        connect();
        addButtons("a");
        // An empty line ends the connection with the same "null message" as a closed stream.
        toApp.println("");
        awaitConnectScreen("CLIENT:onConnectionFailed:null message");
        connect();
        addButtons("a");
        peer.setSoLinger(true, 0);
        peer.close();
        awaitConnectScreen("CLIENT:onConnectionFailed:disconnect");
    }

    @Test
    public void backDisconnectsFromPageThenLeaves() throws IOException {
        connect();
        addButtons("a");
        activity.onBackPressed();
        awaitConnectScreen("CLIENT:onConnectionFailed:disconnect");
        // Null here means the app closed its socket during the first back press.
        assertNull(nextLine());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseDisconnectsAndResumeShowsConnectScreen() throws IOException {
        connect();
        addButtons("a");
        controller.pause();
        // The flag is already cleared when pause returns, before any looper work runs.
        assertFalse(MainActivity.isConnected);
        assertNull(nextLine());
        controller.resume();
        awaitConnectScreen("CLIENT:onConnectionFailed:disconnect");
    }

    @Test
    public void longPressDeletesButtonOnYesOnly() throws IOException {
        connect();
        addButtons("a", "b");
        buttons(activity).get(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete button?", shadowOf(dialog).getMessage().toString());
        // Answering no keeps both buttons; answering yes below removes the pressed one, "a".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a", "b"), labels(activity));
        buttons(activity).get(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("b"), labels(activity));
    }

    @Test
    public void pingDoesHandshakeAndToasts() throws IOException {
        // Runs a Client in ping mode (flag true, name "Phone") off the test thread, which is then
        // free to accept it.
        new Thread(() -> new Client("127.0.0.1", 3346, MainActivity.clientNotify, true, "Phone").start()).start();
        assertEquals(List.of("Phone", "macropad2018", "true"), handshake());
        // The toast joins the server's name and app from the handshake with a dot, then adds the
        // address.
        await(() -> "CLIENT:onPingSuccess:Desk.pad AT: 127.0.0.1".equals(ShadowToast.getTextOfLatestToast()));
    }
}
