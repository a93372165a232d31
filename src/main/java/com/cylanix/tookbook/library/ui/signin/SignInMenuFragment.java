package com.cylanix.tookbook.library.ui.signin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylanix.tookbook.library.R;

/**
 * The middle page of the sign-in pager. Its buttons move the pager to the sign-in or the sign-up page.
 */
public class SignInMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the activity that hosts the sign-in pages.
     */
    public interface Callbacks {
        void onLoginFragmentSelected(int position);

        void onLaunchActivity(Class activityClass, String whatToLaunch, boolean isSocialLogin);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when
     * this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onLoginFragmentSelected(int position) {
        }

        @Override
        public void onLaunchActivity(Class activityClass, String whatToLaunch, boolean isSocialLogin) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signin_menu, container, false);
        rootView.findViewById(R.id.login_menu_frag_signin_button).setOnClickListener(this);
        rootView.findViewById(R.id.login_menu_frag_signup_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_menu_frag_signin_button:
                mCallbacks.onLoginFragmentSelected(SignInActivity.TAB_SIGN_IN);
                break;
            case R.id.login_menu_frag_signup_button:
                mCallbacks.onLoginFragmentSelected(SignInActivity.TAB_SIGN_UP);
                break;
        }
    }
}
