/*
 * Receives Client events on network threads and reflects them in MainActivity's static state and
 * views. View changes are posted to MainActivity.handler so they run on the UI thread. Received
 * lines are commands: "ping" is ignored, "addButton:<name>" adds a button and
 * "removeButton:<name>" removes the first button with that label. MainActivity.buttonNames is kept
 * in step with the labels shown.
 */
package peltaro.gmail.com.macropad2018;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ClientNotify {
    boolean infoLog=true;
    public void onConnectionSuccess(String serverName){
        // onResume reads this flag to choose which screen to show.
        MainActivity.isConnected=true;
        if(infoLog)System.out.println("CLIENT:onConnectionSuccess:");
        MainActivity.toast("CLIENT:onConnectionSuccess:");
        MainActivity.goToPageScreen();
    }
    public void onConnectionFailed(String reason){
        // Posted before goToConnectScreen, so on the UI thread the buttons are cleared before the
        // screen switches.
        MainActivity.clearButtons();
        MainActivity.isConnected=false;
        if(infoLog)System.out.println("CLIENT:onConnectionFailed:"+reason);
        MainActivity.toast("CLIENT:onConnectionFailed:"+reason);
        MainActivity.goToConnectScreen();
        switch(reason.toLowerCase()){
            case "Connection refused":
                break;
            default:

        }
    }
    public void onPingSuccess(String serverName, String serverApp, String IP){
        if(infoLog)System.out.println("CLIENT:onPingSuccess:"+serverName+"."+serverApp+" AT: "+IP);
        MainActivity.toast("CLIENT:onPingSuccess:"+serverName+"."+serverApp+" AT: "+IP);
    }
    public void onMessageRecived(String message){
        if(infoLog)System.out.println("CLIENT:onMessageRecived:"+message);
        // Keep-alive lines carry no command.
        if(message.equals("ping"))return;

        if(message.startsWith("addButton:")){
            // Because the message starts with the prefix, replaceFirst removes exactly that
            // prefix; for example, "addButton:Run" gives "Run".
            final String name=message.replaceFirst("addButton:","");
            // Checked once here to avoid a needless post, and again inside the runnable, because
            // another posted add for the same name may run first.
            if(!MainActivity.buttonNames.contains(name)) {
                MainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!MainActivity.buttonNames.contains(name)) {
                            LinearLayout ll = MainActivity.activity.findViewById(R.id.button_LL);
                            ll.addView(MainActivity.newButton(name));
                            MainActivity.buttonNames.add(name);
                            // The call is debounced, so a burst of addButton messages leads to a
                            // single sort.
                            MainActivity.sort.sort();
                        }
                    }
                });
            }
        }
        else if(message.startsWith("removeButton:")){
            final String name=message.replaceFirst("removeButton:","");
            // A name that is not tracked in buttonNames posts nothing.
            if(MainActivity.buttonNames.contains(name)) {
                MainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {

                        LinearLayout ll = MainActivity.activity.findViewById(R.id.button_LL);
                        View v;
                        int count = ll.getChildCount();
                        for (int i = 0; i < count; i++) {
                            v = ll.getChildAt(i);
                            if (v instanceof Button) {
                                Button btn = (Button) v;
                                if (btn.getText().toString().equals(name)) {
                                    System.out.println("rm4-:"+name);

                                    ll.removeView(btn);
                                    MainActivity.buttonNames.remove(name);
                                    // Ends the loop after the first match; this also stops the
                                    // loop before it reaches the indexes that shift when a child
                                    // is removed.
                                    i=count;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

}
