/*
 * Hosts the account screen with no title bar and a hidden action bar. On first creation it puts
 * AccountDetailsFragment into the container, and when that fragment calls back it stacks a VIP
 * membership fragment on top; Up returns to MainActivity.
 */
package com.cylanix.tookbook.library.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.ui.subscriptions.MembershipFragment;

public class AccountDetailsActivity extends ActionBarActivity implements AccountDetailsFragment.AccountDetailsInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the request throws.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // This lets the fragment show and hide its request spinner through
        // setProgressBarIndeterminateVisibility.
        this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_container_with_padding);
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        // On recreation the fragment manager restores the account fragment and any membership
        // fragment over it, so the account fragment is added only on first creation.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new AccountDetailsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = new Intent(this, MainActivity.class);
                // The Up target is always MainActivity, whatever screen opened this activity.
                NavUtils.navigateUpTo(this, upIntent);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void openMembershipFragment() {
        MembershipFragment fragment = new MembershipFragment();
        fragment.setFragmentType(MembershipFragment.TYPE_VIP);
        // add, not replace, keeps the account fragment underneath in the same container. No back
        // stack entry is made, so Back leaves the activity.
        getSupportFragmentManager().beginTransaction().add(R.id.container,fragment).commit();
    }
}
