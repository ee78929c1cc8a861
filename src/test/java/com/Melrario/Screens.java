package com.Melrario;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Melrario.host.Host;


/** Fixture code of the list and menu tests: the start with content, and clicks on a shown text. */
final class Screens {
    private Screens() {
    }

    /** Clicks the shown text: its row of a list (as a tap on the row) or its clickable view. */
    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // A row below the screen: the lists scroll to their end.
            scrollToEnd(root);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            view = find(root, text);
        }
        if (view == null && clickItem(root, text))
            return;
        if (view == null)
            throw new AssertionError("Not shown: " + text);
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("Not clickable: " + text);
    }

    /** Runs the app until a screen of this type is on top (the app's calls run on its own threads). */
    static Activity until(Host host, Class<? extends Activity> type) {
        long end = System.currentTimeMillis() + 30000;
        while (!type.isInstance(host.settle()) && System.currentTimeMillis() < end)
            ;
        return host.top();
    }

    /** Taps the row of a list whose item (a POI, a category) has this name, laid out or not. */
    private static boolean clickItem(View view, String name) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof com.Melrario.dao.AbstractFeature
                        && name.equals(((com.Melrario.dao.AbstractFeature) item).getName()))
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickItem(((ViewGroup) view).getChildAt(i), name))
                    return true;
        return false;
    }

    private static void scrollToEnd(View view) {
        if (view instanceof AdapterView)
            ((AdapterView<?>) view).setSelection(((AdapterView<?>) view).getCount() - 1);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                scrollToEnd(((ViewGroup) view).getChildAt(i));
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
