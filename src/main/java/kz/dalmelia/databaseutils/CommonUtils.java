package kz.dalmelia.databaseutils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class CommonUtils {

    public enum ScreenSize {
        MINI, NORMAL
    }

    public static ScreenSize getScreenSize(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL ? ScreenSize.MINI : ScreenSize.NORMAL;
    }

    /**
     * Scales the text of every TextView on the screen by dim; a view already scaled keeps its size,
     * so a screen shown again is not scaled twice.
     */
    public static void setInterfaceDim(Activity activity, double dim) {
        setInterfaceDim(activity.findViewById(android.R.id.content), dim);
    }

    private static void setInterfaceDim(View view, double dim) {
        if (view instanceof TextView) {
            setInterfaceDim(new TextView[] {(TextView) view}, dim);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                setInterfaceDim(((ViewGroup) view).getChildAt(i), dim);
        }
    }

    /**
     * Entries may be null where a row layout lacks the view.
     */
    public static void setInterfaceDim(TextView[] views, double dim) {
        for (TextView view : views) {
            if (view != null && view.getTag() == null) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (view.getTextSize() * dim));
                view.setTag(dim);
            }
        }
    }

    /**
     * Device data as sent by the service: "KEY=value" pairs, one a line or split by ';'.
     */
    public static HashMap<String, String> stringToMap(String str) {
        HashMap<String, String> map = new HashMap<>();
        for (String pair : str.split("[\n;]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }
}
