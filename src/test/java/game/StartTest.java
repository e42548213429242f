/*
 * Smoke test: capture starts before launch, so the init message is seen, and two simple calls
 * answer through UnityConsole.call.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLaunchesTheActivityAndAnswersUnityCalls() throws Exception {
        Unity unity = new Unity();
        BleachActivity activity = UnityConsole.launch();
        // The first argument is the failure message, so a failure prints everything that was sent.
        assertTrue(unity.sent(), unity.sent().contains("UnitySendMessage SparkSDK OnInit {}"));
        assertEquals("-1", UnityConsole.call(activity, "GetIndulgeTime"));
        assertTrue(Long.parseLong(UnityConsole.call(activity, "com.brideria.game.libutile.MemInfo.getSysMemoryTotal")) > 0);
        unity.close();
    }
}
