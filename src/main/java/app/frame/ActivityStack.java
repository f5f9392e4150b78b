package app.frame;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The activities of the app that are alive, oldest first. BaseAct adds itself in onCreate and
 * removes itself in onDestroy.
 */
public class ActivityStack {

    public static final ActivityStack instance = new ActivityStack();

    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    public void add(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The newest live activity of exactly this class (a subclass does not count), or null.
     */
    public Activity findActivity(Class<? extends Activity> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() == cls && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public void finishAll() {
        ArrayList<Activity> copy = new ArrayList<Activity>(activities);
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
