import com.jalrorel.game.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game engine's part. Android (here Robolectric) starts the activity, then
 * the engine calls the extension classes from its own thread and prints what each call returns.
 * Run with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        System.out.println("started: " + activity.getClass().getName() + " (" + activity.getPackageName() + ")");

        Thread engine = new Thread(() -> {
            Andr6Perm perm = new Andr6Perm();
            System.out.println("getNeedWhile: " + perm.getNeedWhile());
            System.out.println("isConnectingToInternet: " + perm.isConnectingToInternet());
        });
        engine.start();
        engine.join();
    }
}
