package peltaro.gmail.com.macropad2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: runs MainActivity in Robolectric, connects it to a server and reports what
 * it shows. Surefire leaves it out of the tests; run it as
 * mvn -q test -Dtest=RunApp -Dserver=ADDRESS -Dpress=NAME -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    MainActivity activity;
    int toasts;
    List<String> shown = List.of();

    @Test
    public void run() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText(System.getProperty("server", "127.0.0.1"));
        activity.findViewById(R.id.button).performClick();
        String press = System.getProperty("press");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            report();
            for (Button button : MainActivityTest.buttons(activity)) {
                if (button.getText().toString().equals(press)) {
                    System.out.println("press " + press);
                    button.performClick();
                    press = null;
                }
            }
        }
        System.out.println("Back");
        activity.onBackPressed();
        report();
    }

    /** Prints each new toast, and the buttons' labels when they change. */
    void report() {
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<String> labels = MainActivityTest.labels(activity);
        if (!labels.equals(shown)) System.out.println("buttons: " + labels);
        shown = labels;
    }
}
