package com.ralnorel.bet;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void homeScreenComesUpWithTheServersData() throws Exception {
        Main main = AppRun.start();
        List<String> texts = AppRun.texts(main.getWindow().getDecorView());
        System.out.println(texts);
        assertTrue(texts.toString(), !texts.isEmpty());
    }
}
