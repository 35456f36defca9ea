/*
 * Robolectric tests that drive PlayAgeVerificationBridge's three entry points against a real
 * Activity and compare the six callback arguments, collected as lists, with expected values.
 * Looper time is advanced by hand through idle, so the bridge's timeouts and retries fire at exact
 * moments. The live-check tests mock the static AgeSignalsManagerFactory.create, which lets a test
 * script each attempt's outcome and count attempts through create calls.
 */
package com.fenrorel.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayAgeVerificationBridgeTest {

  private Activity activity;
  /**
   * Each callback appends one list in argument order: status, ageLower, ageUpper, installId,
   * errorMessage, errorCode. Tests compare against this shared list.
   */
  private final List<List<Object>> results = new ArrayList<>();
  private final PlayAgeVerificationBridge.IAgeVerificationCallback callback =
      (status, ageLower, ageUpper, installId, errorMessage, errorCode) -> results.add(
          Arrays.asList(status, ageLower, ageUpper, installId, errorMessage, errorCode));

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Every failure the bridge reports has status -1 and null ages and install id, so only the
   * message and code vary.
   */
  private List<Object> failure(String message, int errorCode) {
    return Arrays.asList(-1, null, null, null, message, errorCode);
  }

  @Test
  public void liveCheckWithoutPlayStoreRetriesOnceThenReportsUnknown() {
    PlayAgeVerificationBridge.checkAgeSignals(activity, callback);
    // Twenty seconds of looper time is more than the 10 s and 5 s attempt windows combined, so the
    // check has finished however each attempt ended. The message is not asserted here, only the
    // code -1.
    idle(20000);

    assertEquals(1, results.size());
    List<Object> result = results.get(0);
    assertEquals(Arrays.asList(-1, null, null, null), result.subList(0, 4));
    assertEquals(-1, result.get(5));
    assertTrue(ShadowLog.getLogsForTag("PlayAgeVerification").stream()
        .anyMatch(log -> log.msg.startsWith("Request failed on attempt 2/2")));
  }

  @Test
  public void fakeSuccessReportsStatusAgesAndInstallId() {
    // Status 2 is reported first although it is requested last, because the invalid status is
    // rejected at once. The valid requests answer only when the looper idles. Status 0 yields null
    // ages while still carrying an install id.
    PlayAgeVerificationBridge.checkAgeSignalsFakeSuccess(activity, 1, 17, 13, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeSuccess(activity, 4, 17, 13, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeSuccess(activity, 0, 17, 13, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeSuccess(activity, 2, 17, 13, callback);
    idle(0);

    assertEquals(Arrays.asList(
        failure("Invalid user status.", -1),
        Arrays.asList(1, 13, 17, "fake_install_id_1", null, 0),
        Arrays.asList(4, 13, 17, "fake_install_id_4", null, 0),
        Arrays.asList(0, null, null, "fake_install_id_0", null, 0)), results);
  }

  @Test
  public void fakeFailReportsTheMappedCode() {
    // Code 16 is passed through unchanged, while 3 comes back as 8 with the internal-error
    // message.
    PlayAgeVerificationBridge.checkAgeSignalsFakeFail(activity, 16, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeFail(activity, 3, callback);
    idle(0);

    assertEquals(Arrays.asList(
        failure("Age Signals API is not available yet (before Jan 1, 2026).", 16),
        failure("Internal error. Please try again later.", 8)), results);
  }

  @Test
  public void nullActivityIsReportedAtOnce() {
    // No idle is needed, because a null Activity is reported synchronously by all three calls.
    PlayAgeVerificationBridge.checkAgeSignals(null, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeSuccess(null, 1, 17, 13, callback);
    PlayAgeVerificationBridge.checkAgeSignalsFakeFail(null, 16, callback);

    List<Object> expected = failure("Activity is null.", -1);
    assertEquals(Arrays.asList(expected, expected, expected), results);
  }

  /**
   * Builds a fake whose next request fails with the given AgeSignalsException code.
   */
  private static FakeAgeSignalsManager failingWith(int code) {
    FakeAgeSignalsManager manager = new FakeAgeSignalsManager();
    manager.setNextAgeSignalsException(new AgeSignalsException(code));
    return manager;
  }

  @Test
  public void liveCheckRetriesOnlyRetryableCodes() {
    FakeAgeSignalsManager succeeding = new FakeAgeSignalsManager();
    succeeding.setNextAgeSignalsResult(
        AgeSignalsResult.builder().setUserStatus(0).setInstallId("id").build());
    try (MockedStatic<AgeSignalsManagerFactory> factory =
        mockStatic(AgeSignalsManagerFactory.class)) {
      // The first create returns a manager failing with 8, and the second returns one that
      // succeeds. The two expected creates and the single success result show that code 8 is
      // retried.
      factory.when(() -> AgeSignalsManagerFactory.create(any(Context.class)))
          .thenReturn(failingWith(8), succeeding);
      PlayAgeVerificationBridge.checkAgeSignals(activity, callback);
      idle(0);
      factory.verify(() -> AgeSignalsManagerFactory.create(any(Context.class)), times(2));
      assertEquals(Arrays.asList(Arrays.asList(0, null, null, "id", null, 0)), results);

      factory.clearInvocations();
      results.clear();
      // Code 16 is not retried. After 20 s there is still one create and one failure.
      factory.when(() -> AgeSignalsManagerFactory.create(any(Context.class)))
          .thenReturn(failingWith(16));
      PlayAgeVerificationBridge.checkAgeSignals(activity, callback);
      idle(20000);
      factory.verify(() -> AgeSignalsManagerFactory.create(any(Context.class)), times(1));
      assertEquals(Arrays.asList(
          failure("Age Signals API is not available yet (before Jan 1, 2026).", 16)), results);
    }
  }

  @Test
  public void liveCheckTimesOutAfterTenThenFiveSecondsAndIgnoresLateAnswers() {
    // The task stays incomplete until the test sets it, so every request hangs until its timeout.
    TaskCompletionSource<AgeSignalsResult> pending = new TaskCompletionSource<>();
    AgeSignalsManager silent = request -> pending.getTask();
    try (MockedStatic<AgeSignalsManagerFactory> factory =
        mockStatic(AgeSignalsManagerFactory.class)) {
      factory.when(() -> AgeSignalsManagerFactory.create(any(Context.class))).thenReturn(silent);
      PlayAgeVerificationBridge.checkAgeSignals(activity, callback);

      // At 9999 ms only one attempt exists, and the second starts exactly at 10000 ms. The second
      // then waits 5000 ms, so nothing is reported at 14999 ms and the -2 timeout arrives at 15000
      // ms.
      idle(9999);
      factory.verify(() -> AgeSignalsManagerFactory.create(any(Context.class)), times(1));
      idle(1);
      factory.verify(() -> AgeSignalsManagerFactory.create(any(Context.class)), times(2));
      idle(4999);
      assertTrue(results.isEmpty());
      idle(1);
      assertEquals(Arrays.asList(failure("Request timeout after 2 attempts", -2)), results);

      // An answer completing after the timeout must not produce a second callback.
      pending.setResult(AgeSignalsResult.builder().setUserStatus(0).setInstallId("late").build());
      idle(0);
      assertEquals(1, results.size());
    }
  }
}
