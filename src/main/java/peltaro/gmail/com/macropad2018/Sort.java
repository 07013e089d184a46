/*
 * Keeps the page buttons in alphabetical order. sort() is debounced: each call cancels the pending
 * Timer and schedules a new task 50 ms later, so a burst of additions leads to one pass. The task
 * runs on the Timer thread and posts the rebuild to MainActivity.handler. The rebuild reads every
 * button label from the layout, sorts the labels, and replaces all the views with new buttons in
 * that order. It then rewrites MainActivity.buttonNames to match.
 */
package peltaro.gmail.com.macropad2018;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class Sort {
    Timer timer= new Timer();

    // restarts the delay so that several quick additions cause only one sort
    public void sort() {
        // A cancelled Timer cannot schedule again, so a new one is created after cancelling.
        timer.cancel();
        timer = new Timer();
        timer.schedule(sortTask(), 50);
    }

    private TimerTask sortTask() {
        return new TimerTask() {
            @Override
            public void run() {
                System.out.println("SORT");
                MainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout ll = MainActivity.activity.findViewById(R.id.button_LL);
                        View v;
                        ArrayList<String> btnNames= new ArrayList<>();
                        int count = ll.getChildCount();
                        for (int i = 0; i < count; i++) {
                            v = ll.getChildAt(i);
                            if (v instanceof Button) {
                                Button btn = (Button) v;
                                btnNames.add(btn.getText().toString());
                            }
                        }
                        // Natural String order is case-sensitive, so "Zip" sorts before "apple".
                        Collections.sort(btnNames);
                        // The buttons are recreated through newButton, so they keep their
                        // listeners, and buttonNames is rebuilt in the same order as the layout.
                        ll.removeAllViews();
                        MainActivity.buttonNames.clear();
                        for (String name : btnNames) {
                            ll.addView(MainActivity.newButton(name));
                            MainActivity.buttonNames.add(name);
                        }
                    }
                });
            }
        };
    }
}
