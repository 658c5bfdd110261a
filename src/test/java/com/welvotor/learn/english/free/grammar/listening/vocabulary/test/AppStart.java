package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command of the README (not part of the test run): the host's part alone. The app is created
 * from its manifest, the manifest's launcher activity is launched, the main grid's labels are printed and
 * a screenshot of the main screen is saved to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        String name = app().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        waitFor(() -> !session().getGrammarCatDao().loadAll().isEmpty());

        GridView grid = (GridView) main.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println(grid.getAdapter().getItem(i));
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
