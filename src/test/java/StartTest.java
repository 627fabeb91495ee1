/*
 * Checks that a plain start at Robolectric's default SDK level makes the new activity current
 * through Application.instance, LoaderActivity.m_Activity and Game.getActivity, and that it
 * requests no permissions, so needWhile stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.jalrorel.game.Application;
import com.jalrorel.hcsdk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startMakesTheActivityCurrentAndAsksNothingOnSdk35() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();

        assertSame(activity, Application.instance);
        assertSame(activity, LoaderActivity.m_Activity);
        assertSame(activity, Game.getActivity());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, new Andr6Perm().getNeedWhile());
    }
}
