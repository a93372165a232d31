/*
 * Robolectric tests of the membership screens. MainActivity is built with an arg_what_to_launch
 * extra, and the test checks which activity it starts next, first for a new user and then for a
 * user whose login session carries an MSISDN profile. SubscriptionsActivity is checked for the
 * products it lists and for what tapping one leaves behind.
 */
package com.cylanix.tookbook.library.ui.subscriptions;

import android.content.Intent;
import android.widget.ListView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.data.MsisdnProfile;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.ui.settings.Dialogs;
import com.cylanix.tookbook.library.util.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Runs MainActivity through Robolectric's setup with the value under arg_what_to_launch and
     * returns the intent it started, taken from the shadow's queue. If it started none, the result
     * is null and the caller's getComponent throws.
     */
    private Intent launched(String whatToLaunch) {
        Intent intent = new Intent().putExtra("arg_what_to_launch", whatToLaunch);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void newUsersAreOfferedTheVipMembership() throws Exception {
        ServerRule.signIn("ana@example.com", "lantern42");
        Intent next = launched("arg_launch_ask_is_vip");
        assertEquals(MembershipActivity.class.getName(), next.getComponent().getClassName());
        // A missing arg_launch extra would read as 0, so 2 shows that the value was set.
        assertEquals(2, next.getIntExtra("arg_launch", 0));
        MembershipActivity membership = Robolectric.buildActivity(MembershipActivity.class, next).setup().get();
        assertTrue(membership.findViewById(R.id.button_connect_vip).isShown());

        // Logs the first user out so that the second sign-in starts a new session.
        PrefUtils.getInstance().logout(membership);
        ServerRule.signIn("ben@example.com", "platform7");
        // the number, as the user details bring it
        PrefUtils.getInstance().getLoginSession(membership).setMsisdnProfile(new MsisdnProfile("connected", "385987654321", true, "B"));
        assertEquals(SubscriptionsActivity.class.getName(), launched("arg_launch_renew_membership").getComponent().getClassName());
    }

    @Test
    public void productsAreOfferedAndStayUnpaid() throws Exception {
        ServerRule.signIn("ben@example.com", "platform7");
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The adapter can still be empty right after setup, so the test waits for both products
        // before it reads row 1.
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("Yearly membership\n39.99 EUR"));

        // Tapping the yearly row must end with the unpaid-payment message in Dialogs and leave the
        // subscription inactive.
        shadowOf(list).performItemClick(1);
        assertEquals(activity.getString(R.string.message_payment_unpaid), Dialogs.message(null));
        assertFalse(PrefUtils.getInstance().isSubscriptionActive(activity));
    }
}
