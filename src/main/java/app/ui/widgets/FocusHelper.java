/*
 * Builds focus listeners that swap a view's background between a plain and a highlighted drawable
 * resource. Three pairs are defined, and CheckBoxHandler and SwitchHandler are the very same
 * listener object as RadioButtonHandler.
 */
package app.ui.widgets;

import android.view.View;

import app.channels.ui.R;

/** The shared focus listeners: the focused look while a control has focus, the plain look after. */
public class FocusHelper {

    /**
     * The drawable is looked up again on each focus change, with no theme passed.
     */
    private static View.OnFocusChangeListener handler(int plain, int focused) {
        return (view, hasFocus) -> view.setBackground(view.getResources().getDrawable(hasFocus ? focused : plain, null));
    }

    public static final View.OnFocusChangeListener ImageCmdButtonsHandler =
            handler(R.drawable.commandbuttons, R.drawable.commandbuttons_highlighted);
    public static final View.OnFocusChangeListener TextViewHandlerCategories =
            handler(R.drawable.mediaitemcategory_view_display, R.drawable.mediaitemcategory_view_display_highlighted);
    public static final View.OnFocusChangeListener RadioButtonHandler =
            handler(R.drawable.image_view_display, R.drawable.image_view_display_highlighted);
    public static final View.OnFocusChangeListener CheckBoxHandler = RadioButtonHandler;
    public static final View.OnFocusChangeListener SwitchHandler = RadioButtonHandler;
}
