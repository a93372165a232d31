package com.cylanix.tookbook.library.ui.subscriptions;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.cylanix.tookbook.library.R;

/**
 * Hosts MembershipFragment. The int extra "arg_launch" is the fragment type
 * (SettingsFragment.checkIsVipUser sends 2).
 */
public class MembershipActivity extends ActionBarActivity {

    public static final String ARG_LAUNCH = "arg_launch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_with_padding);

        // On recreation the fragment manager restores the fragment with its type
        if (savedInstanceState == null) {
            MembershipFragment fragment = new MembershipFragment();
            fragment.setFragmentType(getIntent().getIntExtra(ARG_LAUNCH, 0));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
