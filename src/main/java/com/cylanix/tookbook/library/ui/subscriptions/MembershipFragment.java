package com.cylanix.tookbook.library.ui.subscriptions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.database.UserDetailsEntry;
import com.cylanix.tookbook.library.ui.settings.SettingsActivity;
import com.cylanix.tookbook.library.ui.settings.SettingsFragment;
import com.cylanix.tookbook.library.util.PrefUtils;

/**
 * Shows the membership state of the stored session. Type 2 (TYPE_VIP) also offers to connect a
 * VIP number, whose mobile subscription brings the membership, in the settings screen.
 */
public class MembershipFragment extends Fragment {

    public static final int TYPE_VIP = 2;
    private static final String ARG_FRAGMENT_TYPE = "arg_fragment_type";

    /**
     * Must be called before the fragment is added. The type is kept in the arguments, so it
     * survives recreation.
     */
    public void setFragmentType(int fragmentType) {
        Bundle args = new Bundle();
        args.putInt(ARG_FRAGMENT_TYPE, fragmentType);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_membership, container, false);

        UserDetailsEntry loginSession = PrefUtils.getInstance().getLoginSession(getActivity());
        boolean isActive = loginSession != null && loginSession.isSubscriptionValid();
        ((TextView) rootView.findViewById(R.id.text_membership_status)).setText(isActive ? R.string.profile_active : R.string.profile_expired);

        // A user with a number on file needs no VIP offer; in settings a click would deactivate it
        if (getArguments() != null && getArguments().getInt(ARG_FRAGMENT_TYPE) == TYPE_VIP && !SettingsFragment.isMsisdnPresent(loginSession)) {
            rootView.findViewById(R.id.layout_membership_vip).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_connect_vip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra(SettingsActivity.ARG_LAUNCH_MSISDN_CONNECT, true);
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }
}
