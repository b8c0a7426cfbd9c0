// The start command's host part (see README): starts the stand-in server, then starts the app
// under Robolectric as Android does, answers the first-run language question with English, leaves
// the screens it shows as PNGs under target/, and waits until the app has registered the push token
// the device handed it with the stand-in server.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.velbevo.motopark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Activity screen = Host.launch();
        View languages = screen.findViewById(R.id.langView);
        if (languages != null && languages.getVisibility() == View.VISIBLE) {
            System.out.println("language choice: " + Host.screenshot(screen, "target/start-language.png"));
            screen.findViewById(R.id.btnEnglish).performClick();
        }
        screen = Host.follow();
        System.out.println("home screen: " + Host.screenshot(screen, "target/start.png"));
        SharedPreferences app = screen.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        Host.waitFor(() -> app.getBoolean("pn_token_posted", false));
        System.out.println("push token registered: " + app.getString("pn_token", ""));
    }
}
