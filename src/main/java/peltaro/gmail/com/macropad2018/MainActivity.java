/*
 * A single activity holds two screens in one layout: a connect form (IP field and button) and a
 * page of buttons defined by the server. Static fields expose the activity, handler, toast, client
 * and button list. Client, ClientNotify and Sort use them from background threads through static
 * helpers, which post their view work to the handler. Tapping a page button sends "doFile:<label>"
 * to the server. Pausing, stopping or pressing back on the page disconnects the client. onCreate
 * sets these statics, so every helper relies on it having run.
 */
package peltaro.gmail.com.macropad2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * These statics are assigned in onCreate and read from other threads through the static
     * helpers.
     */
    static Sort sort;
    static Context context;
    static Activity activity;
    static ClientNotify clientNotify=new ClientNotify();
    static Handler handler;
    static ArrayList<String> buttonNames=new ArrayList<>();
    static Toast toast;
    static Client client;
    static boolean isConnected;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context=this;
        activity=this;
        toast=Toast.makeText(context,"",Toast.LENGTH_SHORT);
        // A Handler created without arguments binds to the looper of the creating thread, here the
        // main thread, so runnables posted from network or Timer threads run on the UI thread.
        handler=new Handler();
        // The one Toast is cancelled so its empty text is never shown; toast() reuses it, so a new
        // message replaces the current text instead of queuing another toast.
        toast.cancel();
        sort=new Sort();

    }
    public void onResume(){
        super.onResume();
        // Once onPause has disconnected a client, onConnectionFailed has already cleared
        // isConnected, so this shows the connect screen.
        if(isConnected)MainActivity.goToPageScreen();
        else MainActivity.goToConnectScreen();
    }
    public void onPause(){
        super.onPause();
        System.out.println("PAUSE");
        clearButtons();
        // The disconnect call runs synchronously on the UI thread; only the socket close and the
        // posted view changes follow from it.
        if(client!=null)client.disconnect();

    }
    public void onStop(){
        System.out.println("STOP");
        clearButtons();
        if(client!=null)client.disconnect();
        super.onStop();
    }
    public void attemptConnection(View view) {
        EditText et=findViewById(R.id.editText);
        String ip=et.getText().toString();
        // The text is not checked here; a bad address shows up through onConnectionFailed.
        startClient(ip);

    }
    public static void startClient(final String ip){
        new Thread(new Runnable(){
            @Override
            public void run() {
                // A new Client for each attempt, always on port 3346 and not as a ping; start
                // blocks this thread until the session ends.
                client =new Client(ip,3346,clientNotify,false,"CLIENT_NAME");
                client.start();
            }
       }).start();
   }
   static public void toast(final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast.setText(message);
                toast.show();
            }
        });
   }
   public static void sendCommandToServer(View view){
        String dirName=((Button)view).getText().toString();
        // The button label is the command argument; for example, a button labelled "build" sends
        // "doFile:build".
        client.send("doFile:"+dirName);
    }

    public void onBackPressed() {
        // A visible page means a session is in progress, so back ends the session and the form
        // returns through onConnectionFailed; otherwise back behaves as normal.
        if(findViewById(R.id.page_include).getVisibility()==View.VISIBLE){
            client.disconnect();
            clearButtons();
        }
        else super.onBackPressed();
    }

    static public void clearButtons(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout)activity.findViewById(R.id.button_LL)).removeAllViews();
                buttonNames.clear();
            }
        });
    }
    static public void goToConnectScreen(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.page_include).setVisibility(View.GONE);
                activity.findViewById(R.id.editText).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.textView).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button).setVisibility(View.VISIBLE);
            }
        });
    }
    static public void goToPageScreen(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.page_include).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.editText).setVisibility(View.GONE);
                activity.findViewById(R.id.textView).setVisibility(View.GONE);
                activity.findViewById(R.id.button).setVisibility(View.GONE);
            }
        });
    }
    /**
     * Sort also rebuilds buttons through this method, so every page button gets the same click and
     * long-press handlers.
     */
    public static Button newButton(final String name) {
        Button btn = new Button(context);
        btn.setText(name);
        btn.setAllCaps(false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommandToServer(view);

            }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((MainActivity)activity).longPressButtonDelete(view);
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });
        return btn;
    }

    public void longPressButtonDelete(final View view){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes removes the button view from its parent layout; No only closes the dialog.
                if(which== DialogInterface.BUTTON_POSITIVE) {
                    ViewGroup vg=(ViewGroup)view.getParent();
                    vg.removeView(view);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Delete button?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }
   private static void writeToFile(String data,Context context) {
        try {
            // MODE_PRIVATE replaces any existing page.txt with data.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("page.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
        }
    }
    private String readFromFile(Context context) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput("page.txt");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are joined with "\n" only between them, so "a\nb\n" in the file yields
                // "a\nb".
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    if(stringBuilder.length()>0)receiveString="\n"+receiveString;
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            // A missing file is created empty; ret stays "", which is returned.
            writeToFile("",this);
            readFromFile(this);
        } catch (IOException e) {
        }
        return ret;
    }

}
