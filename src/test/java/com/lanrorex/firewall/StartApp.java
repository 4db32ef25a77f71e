package com.lanrorex.firewall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.lanrorex.firewall.activity.ActivityFirstLaunch;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not part of the test suite: the name matches no test pattern). Launches the
 * launcher activity in Robolectric, with the cloud stand-in (stubs' CloudServer) on this machine,
 * follows it to the screen it opens (Home), writes a screenshot of that screen to target/home.png,
 * prints its visible views and the filter lists the start synced from the stand-in:
 * mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The start's filter-list sync reaches the cloud stand-in on this machine.
        CloudServer cloud = new CloudServer();
        System.setProperty("firewall.cloud.url", cloud.baseUrl());
        Activity launcher = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View root = screen.getWindow().getDecorView();
        // The switch's Lottie animation loads in the background.
        LottieAnimationView lottie = findLottie(root);
        TestSupport.idleUntil(() -> lottie == null || lottie.getComposition() != null, 5000);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName() + ", screenshot " + file.getAbsolutePath());
        print(root, "");

        TinyDB tinyDB = new TinyDB(screen);
        TestSupport.idleUntil(() -> cloud.listIds().stream().allMatch(id -> Database.get(screen).getFilterLists().containsKey(id)
                && tinyDB.getHashSetString(id).equals(cloud.domains(id))), 20000);
        for (String id : cloud.listIds())
            System.out.println("Filter list " + id + " synced from the cloud stand-in: "
                    + (Database.get(screen).getFilterLists().containsKey(id) ? tinyDB.getHashSetString(id).size() : 0)
                    + " of " + cloud.domains(id).size() + " domains");
        cloud.stop();
    }

    private static LottieAnimationView findLottie(View view) {
        if (view instanceof LottieAnimationView) return (LottieAnimationView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LottieAnimationView found = findLottie(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID)
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
            }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
