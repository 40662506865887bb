/*
 * A login-only Facebook action: once credentials are saved, perform just shows a short toast, and
 * the title resource differs from the base class.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.ui.UIHelper;

public class ExplicitLoginAction extends FacebookAuthenticatedAction {

    public ExplicitLoginAction(Activity activity, Facebook credentials) {
        super(activity, credentials);
    }

    @Override
    public int getActionId() {
        // Written into createArguments under FACEBOOK_ACTION_KEY, so each action type needs its
        // own id.
        return 1;
    }

    @Override
    public void perform() {
        // The toast is the only effect, shown after credentials were saved and the login broadcast
        // sent.
        UIHelper.INSTANCE.showToastForResource(activity, R.string.bA, Toast.LENGTH_SHORT);
    }

    @Override
    public int getTitleResource() {
        return R.string.dN;
    }
}
