/*
 * Walks SplashActivity's first start. After its timer it opens the ProPurchaseActivity paywall for
 * a result; cancelling that leads to LanguageActivity, then OnboardingActivity, and finally
 * MainActivity, with the splash finishing. Each screen is built from the intent the splash started
 * and its result code is handed back through receiveResult on that same intent, then the looper is
 * idled for the splash's next step. A second start in the same test must go from the paywall
 * straight to MainActivity, so the choices made the first time have to persist in app state. The
 * test also checks that job 1001 is pending.
 */
package vn.dravatra.background.removebg.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.lanbenix.languagepicker.activity.LanguageActivity;
import com.lanbenix.languagepicker.onboarding.OnboardingActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cutewallpapersstudio.auto.background.eraser.R;
import language.Language;
import vn.dravatra.background.removebg.MainActivity;
import vn.dravatra.background.removebg.propurchase.ProPurchaseActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Holds the latest splash built, because the helpers return only its shadow and the test still
     * checks the activity is finishing.
     */
    private SplashActivity splash;

    private static void idle() {
        // Advances the main looper's clock six seconds and runs everything due, so delayed starts
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** Starts the splash and waits out its timer; the paywall comes first for a user with no purchase. */
    private ShadowActivity startAndCloseThePaywall() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(splash);
        Intent paywall = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ProPurchaseActivity.class.getName(), paywall.getComponent().getClassName());
        // A cancelled result with no data stands for leaving the paywall unpaid.
        shadow.receiveResult(paywall, Activity.RESULT_CANCELED, null);
        idle();
        return shadow;
    }

    /** Runs the started screen as a user would, then hands its result back to the splash. */
    private static <T extends Activity> T answer(ShadowActivity splash, Class<T> screen) {
        Intent intent = splash.getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen from the started intent matters: handBack passes screen.getIntent(),
        // this same object, to receiveResult, which matches it to the request the splash made.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void handBack(ShadowActivity splash, Activity screen) {
        // Only the result code goes back, with null data, so the splash sees nothing a screen puts
        // in its result intent.
        splash.receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        idle();
    }

    @Test
    public void firstStartWalksPaywallLanguageAndOnboardingToMain_aSecondStartGoesStraightToMain() {
        ShadowActivity splash = startAndCloseThePaywall();

        LanguageActivity language = answer(splash, LanguageActivity.class);
        ((ListView) language.findViewById(R.id.lp_language_list)).setItemChecked(1, true);
        // The test expects the list's second entry, position 1, to have the code vi.
        language.findViewById(R.id.lp_language_done).performClick();
        assertEquals("vi", Language.Companion.current().getCode());
        handBack(splash, language);

        OnboardingActivity onboarding = answer(splash, OnboardingActivity.class);
        ViewPager2 pager = onboarding.findViewById(R.id.lp_onboarding_pager);
        // Three pages and three Next clicks: the click on the last page must finish onboarding, as
        // the assertion after the loop shows.
        assertEquals(3, pager.getAdapter().getItemCount());
        for (int page = 0; page < 3; page++) {
            onboarding.findViewById(R.id.lp_onboarding_next).performClick();
        }
        assertTrue(onboarding.isFinishing());
        handBack(splash, onboarding);

        // MainActivity is started plainly, not for a result, so it is read with
        // getNextStartedActivity.
        assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        assertTrue(this.splash.isFinishing());
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("the notification job is scheduled at start", jobs.getPendingJob(1001));

        // Robolectric resets app state between tests, not within one, so this second start sees
        // the language and onboarding saved above.
        ShadowActivity again = startAndCloseThePaywall();
        assertEquals(MainActivity.class.getName(), again.getNextStartedActivity().getComponent().getClassName());
    }
}
