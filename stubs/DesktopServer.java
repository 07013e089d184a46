/*
 * Stand-in for the desktop server that the app connects to, a host program these machines lack.
 * It offers each file of FOLDER as a macro button, keeps the buttons in step with the folder and
 * prints each command the app sends ("doFile:NAME"); it runs nothing.
 * Run: java stubs/DesktopServer.java FOLDER   (listens on port 3346 of this machine)
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class DesktopServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        try (ServerSocket server = new ServerSocket(3346, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("DesktopServer: listening on port 3346, offering the files of " + folder);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, folder)).start();
            }
        }
    }

    static void serve(Socket socket, File folder) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("DesktopServer");
            out.println("macropad2018");
            String name = in.readLine(), app = in.readLine(), isPing = in.readLine();
            System.out.println(name + "." + app + ("true".equals(isPing) ? " pinged" : " connected"));
            if (!"false".equals(isPing)) return;
            new Thread(() -> printCommands(socket, in)).start();
            Set<String> shown = new TreeSet<>();
            for (int second = 0; !out.checkError(); second++) {
                String[] files = folder.list();
                Set<String> now = new TreeSet<>(Arrays.asList(files == null ? new String[0] : files));
                for (String file : now) if (!shown.contains(file)) out.println("addButton:" + file);
                for (String file : shown) if (!now.contains(file)) out.println("removeButton:" + file);
                shown = now;
                if (second % 3 == 2) out.println("ping");
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("DesktopServer: " + e);
        }
        System.out.println("DesktopServer: connection closed");
    }

    /** Prints each line the app sends other than its keep-alive, until the app goes. */
    static void printCommands(Socket socket, BufferedReader in) {
        try (socket) {
            for (String line; (line = in.readLine()) != null; ) if (!line.equals("ping")) System.out.println(line);
        } catch (IOException e) {
            System.out.println("DesktopServer: " + e);
        }
    }
}
