package de.norrebex.joinr.dialogs;

import android.content.Context;

import de.norrebex.joinr.R;

/**
 * Asks whether to leave a screen and lose its unsaved changes. Both buttons dismiss through
 * DialogBase; yes means leave and discard, and the caller acts on it via setDialogButtonListener.
 */
public class LooseDataDialog extends DialogBase {


    //--- CONSTRUCTOR ---//
    protected LooseDataDialog(Context context) {
        super(context);
    }

    public static LooseDataDialog showDialog(Context context) {

        // Show dialog
        LooseDataDialog looseDataDialog = new LooseDataDialog(context);
        looseDataDialog.show();
        return looseDataDialog;
    }



    //--- INITIALIZE ---//
    @Override
    protected void init() {
        // Runs from the DialogBase constructor, after the header views are bound.
        super.init();

        // inits
        head_background.setImageResource(R.drawable.side_menu_imprint);
        head_icon.setImageResource(R.drawable.ic_waypoint);
        head_title.setText(R.string.dialog_loose_data_title);
        head_subtitle.setText(R.string.dialog_loose_data_subtitle);
        button_yes.setText(R.string.dialog_loose_data_discard);
        button_no.setText(R.string.dialog_cancel);
    }

}
