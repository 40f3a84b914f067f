/*
 * Builds the app's MaterialDialog dialogs from one shared instance: an indeterminate progress
 * spinner, one-button notices, and two-button questions whose positive button runs a Runnable that
 * calls back into the screen that asked. Most builders first check isGone, so a null or finishing
 * context gets no dialog. The progress spinner is the only state held. Showing a new one dismisses
 * the previous one, and dismissDialog closes whichever one is current from any caller.
 */
package com.zenlenor.mostaza.util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.ui.activity.BeneficiosQRActivity;
import com.zenlenor.mostaza.ui.activity.CuponDetailActivity;
import com.zenlenor.mostaza.ui.activity.DetailBeneficiosActivity;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.fragment.MiPerfilFragment;

/**
 * The app's dialogs. One progress dialog at a time is kept, so dismissDialog() closes it from any
 * screen's callback.
 */
public class DialogUtils {

    /**
     * Created lazily by getInstance and kept for the life of the process, so the progress field is
     * shared by every screen.
     */
    private static DialogUtils instance;

    /**
     * The one progress dialog being tracked, or null after dismissDialog. Notices and questions
     * are never stored here, so dismissDialog leaves those open.
     */
    private MaterialDialog progressDialog;

    public static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    public void showIndeterminateProgressDialog(Context context, int content) {
        // Closing any earlier spinner first keeps at most one tracked, so an older spinner is not
        // left showing with no reference to close it.
        dismissDialog();
        // Checked after the dismiss, so a screen that has gone still loses its old spinner but
        // gets no new one, and progressDialog stays null.
        if (isGone(context)) {
            return;
        }
        // progress(true, 0) makes the bar indeterminate, and cancelable(false) stops back presses
        // or outside taps from closing it, so only dismissDialog removes it.
        progressDialog = new MaterialDialog.Builder(context)
                .content(content)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void dismissDialog() {
        // Only a showing dialog is dismissed, but the field is cleared in every case, so a second
        // call, or a call with nothing shown, does nothing more.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void showBasicDialog(Context context, int title, int content) {
        // Both ids are resolved to text here and handed to the String overload, which does the
        // showing. The check comes first because getString needs a non-null context.
        if (!isGone(context)) {
            showBasicDialog(context, context.getString(title), context.getString(content));
        }
    }

    public void showBasicDialog(Context context, int title, String content) {
        // Same guard before resolving the title id. The content string goes through unchanged.
        if (!isGone(context)) {
            showBasicDialog(context, context.getString(title), content);
        }
    }

    public void showBasicDialog(Context context, String title, String content) {
        if (isGone(context)) {
            return;
        }
        // A notice with only an OK button and no callback. It is not tracked, so pressing OK or
        // cancelling is the only way it closes.
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(R.string.ok)
                .show();
    }

    public void showNeedLoginDialog(final MainActivity activity) {
        // Each public overload only binds its screen type's startLoginActivity into a Runnable.
        // The private builder below shows the dialog.
        showNeedLoginDialog(activity, new Runnable() {
            @Override
            public void run() {
                activity.startLoginActivity();
            }
        });
    }

    public void showNeedLoginDialog(final DetailBeneficiosActivity activity) {
        showNeedLoginDialog(activity, new Runnable() {
            @Override
            public void run() {
                activity.startLoginActivity();
            }
        });
    }

    public void showNeedLoginDialog(final BeneficiosQRActivity activity) {
        showNeedLoginDialog(activity, new Runnable() {
            @Override
            public void run() {
                activity.startLoginActivity();
            }
        });
    }

    public void showDeleteAskDialog(final CuponDetailActivity activity) {
        // Accepting deletes the coupon through the screen. Cancelling just closes the dialog.
        showAskDialog(activity, R.string.eliminar_cupon_pregunta, new Runnable() {
            @Override
            public void run() {
                activity.deleteCoupon();
            }
        });
    }

    /**
     * Accepting closes the coupon screen, whose coupon no longer exists.
     */
    public void showCuponDeletedDialog(final CuponDetailActivity activity) {
        // cancelable(false) means the dialog can only be left through OK, so the screen is closed
        // rather than left on a deleted coupon by a back press.
        new MaterialDialog.Builder(activity)
                .title(R.string.cupones)
                .content(R.string.cupon_eliminado)
                .positiveText(R.string.ok)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public void showLogoutDialog(final MiPerfilFragment fragment) {
        // The fragment's activity is the dialog's context. getActivity is null when the fragment
        // is not attached, and isGone then shows nothing.
        showAskDialog(fragment.getActivity(), R.string.cerrar_sesion_pregunta, new Runnable() {
            @Override
            public void run() {
                fragment.logOut();
            }
        });
    }

    private void showNeedLoginDialog(Context context, Runnable login) {
        if (isGone(context)) {
            return;
        }
        // The positive button runs the login Runnable; the negative one only closes the dialog.
        new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content(R.string.necesita_login)
                .positiveText(R.string.ingresar)
                .negativeText(R.string.cancelar)
                .onPositive(onAccept(login))
                .show();
    }

    private void showAskDialog(Context context, int question, Runnable accept) {
        if (isGone(context)) {
            return;
        }
        // Shared by the delete and logout questions. The question id is the only text that varies,
        // and the accept action is bound to the positive button.
        new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content(question)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancelar)
                .onPositive(onAccept(accept))
                .show();
    }

    /**
     * A screen that has gone, as one can be when a network answer arrives, gets no dialog.
     */
    private static boolean isGone(Context context) {
        // Only an Activity can count as gone by finishing. Any other non-null context, such as the
        // application, still gets the dialog.
        return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
    }

    private MaterialDialog.SingleButtonCallback onAccept(final Runnable action) {
        // Wraps the Runnable as a button callback. The dialog and button arguments are ignored,
        // since each dialog binds this action to its positive button only.
        return new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                action.run();
            }
        };
    }
}
