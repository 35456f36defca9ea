package com.fenrorel.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: an Activity, a callback that prints its six arguments, and the three calls. */
@RunWith(RobolectricTestRunner.class)
public class PlayAgeVerificationBridgeExample {

  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AtomicInteger results = new AtomicInteger();
    PlayAgeVerificationBridge.IAgeVerificationCallback callback =
        (status, ageLower, ageUpper, installId, errorMessage, errorCode) -> {
          System.out.println("status=" + status + " ageLower=" + ageLower + " ageUpper=" + ageUpper
              + " installId=" + installId + " errorMessage=" + errorMessage
              + " errorCode=" + errorCode);
          results.incrementAndGet();
        };

    PlayAgeVerificationBridge.checkAgeSignals(activity, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeSuccess(activity, 1, 17, 13, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeFail(activity, 16, callback);

    // The live check may take up to 15 s of looper time before it reports.
    for (int i = 0; i < 20 && results.get() < 3; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }
}
