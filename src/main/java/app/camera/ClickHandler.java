/*
 * Turns a one-argument function into a view click listener: each click calls action with the
 * argument stored at construction, and the clicked view is not used.
 */
package app.camera;

import android.view.View;

import java.io.Serializable;

import kotlin.jvm.functions.Function1;

/** Passes a fixed argument to an action on click. */
public final class ClickHandler implements View.OnClickListener {
    public final Function1 action;
    public final Serializable argument;

    public ClickHandler(Function1 action, Serializable argument) {
        this.action = action;
        this.argument = argument;
    }

    @Override public final void onClick(View view) {
        action.invoke(argument);
    }
}
