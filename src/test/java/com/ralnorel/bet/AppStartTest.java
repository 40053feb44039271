package com.ralnorel.bet;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Start: the start queue runs against the stand-in; the home screen shows its slides and section buttons in the server's texts. */
    @Test
    @Config(qualifiers = "lt")
    public void homeScreenComesUpWithTheServersData() throws Exception {
        Main main = AppRun.start();
        AppRun.waitUntil("the server's slides and translations", () -> {
            List<String> texts = AppRun.texts(main);
            return texts.contains("Welcome bonus 100%") && texts.contains("Arsenal vs Chelsea");
        });
        List<String> texts = AppRun.texts(main);
        assertTrue(texts.toString(), texts.contains("Registruotis"));
        assertTrue(texts.toString(), texts.contains("Sportsbook") || texts.contains("Lažybos"));
    }
}
