/*
 * Confirmation dialog for deleting the account, built only from the shared header and the two base
 * buttons labelled delete and cancel. Clicks go through the base handlers, so callers react by
 * passing a listener to setDialogButtonListener on the returned dialog. Without a listener, both
 * buttons only dismiss it.
 */
package de.norrebex.joinr.dialogs;

import android.content.Context;

import de.norrebex.joinr.R;

public class DeleteAccountDialog extends DialogBase {


    //--- CONSTRUCTOR ---//
    protected DeleteAccountDialog(Context context) {
        super(context);
    }

    public static DeleteAccountDialog showDialog(Context context) {

        // Show dialog
        DeleteAccountDialog deleteAccountDialog = new DeleteAccountDialog(context);
        deleteAccountDialog.show();
        return deleteAccountDialog;
    }



    //--- INITIALIZE ---//
    @Override
    protected void init() {
        super.init();

        // inits
        head_background.setImageResource(R.drawable.side_menu_imprint);
        head_icon.setImageResource(R.drawable.settings_account);
        head_title.setText(R.string.settings_delete_account_confirmation);
        head_subtitle.setText(R.string.settings_delete_account_confirmation_subtitle);
        button_yes.setText(R.string.settings_delete_account);
        button_no.setText(R.string.dialog_cancel);
    }

}
