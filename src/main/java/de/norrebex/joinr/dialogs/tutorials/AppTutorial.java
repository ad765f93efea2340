/*
 * Shows a tutorial whose items are handed over in the starting Intent rather than loaded from the
 * server. createDialogIntent puts the list under the "tutorial" extra, assignArguments reads it
 * back into mTutorial, and initTutorial passes it to setTutorialItems together with a no-data
 * placeholder string.
 */
package de.norrebex.joinr.dialogs.tutorials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.dialogs.tutorials.parent.TutorialDialog;

import java.io.Serializable;
import java.util.List;

public class AppTutorial extends TutorialDialog
{
    private final static String INTENT_TUTORIAL = "tutorial";

    /**
     * Stays null when the extra is missing or is not a List, because the cast failure is
     * swallowed; initTutorial then passes null.
     */
    protected List<TutorialItem> mTutorial;

    @Override
    protected void assignArguments(@NonNull Bundle arguments)
    {
        try{
            mTutorial = (List<TutorialItem>) arguments.getSerializable(INTENT_TUTORIAL);
        }catch (Exception e){}
    }

    @Override
    protected int getAccentColor()
    {
        return JoinrThemeManager.getAttrColor(mContext, R.attr.colorPrimaryAccent, R.color.red);
    }

    @Override
    protected void initTutorial()
    {
        setTutorialItems(mTutorial, R.string.placeholder_no_data_available);
    }

    public static void showDialog(Context caller, List<TutorialItem> tutorial)
    {
        // Any failure while building or starting the Intent is swallowed, so the caller gets no
        // tutorial and no error.
        try{
            caller.startActivity(createDialogIntent(caller, tutorial));
        }catch (Exception e){}
    }

    /**
     * The list must implement Serializable; otherwise the cast throws ClassCastException here,
     * which only showDialog catches.
     */
    public static Intent createDialogIntent(Context caller, List<TutorialItem> tutorial)
    {
        return new Intent(caller, AppTutorial.class)
                .putExtra(INTENT_TUTORIAL, (Serializable) tutorial);
    }
}
