/*
 * Requests the Google Play Age Signals check for an Activity and reports the outcome through one
 * callback shape: a status, an optional age range and install id, and an error message with an
 * error code. The real path creates a RetryHelper for each call. Each attempt starts a main-thread
 * timeout next to the request, and whichever of success, failure or timeout first sets the shared
 * completion flag acts for that attempt. Retryable codes get one more attempt with a shorter
 * timeout. Two test entry points feed a FakeAgeSignalsManager an injected exception or result and
 * reuse the same success and failure handlers, without retry or timeout. Static converters
 * translate between the SDK's user status and error codes and this class's constants.
 */
package com.fenrorel.application;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

public class PlayAgeVerificationBridge {

  private static final String TAG = "PlayAgeVerification";

  // 錯誤碼常數 (保留，用於映射 Google Error Code 和自定義錯誤碼)
  public static final int ERROR_CODE_NONE = 0;
  /**
   * Only the timeout path in this class produces -2. Codes 7, 8 and 16 are compared against both
   * AgeSignalsException codes and ApiException status codes.
   */
  public static final int ERROR_CODE_UNKNOWN = -1;
  public static final int ERROR_CODE_TIMEOUT = -2;
  public static final int ERROR_CODE_NETWORK_ERROR = 7;
  public static final int ERROR_CODE_INTERNAL_ERROR = 8;
  public static final int ERROR_CODE_API_NOT_AVAILABLE = 16;

  // 狀態常數
  public static final int STATUS_FAILURE = -1;  // 失敗狀態
  /**
   * These are the values the callback receives as status on success. STATUS_NOT_SUPERVISED (2) has
   * no mapping in either status converter, so neither path here ever produces it.
   */
  public static final int STATUS_VERIFIED = 0;
  public static final int STATUS_SUPERVISED = 1;
  public static final int STATUS_NOT_SUPERVISED = 2;
  public static final int STATUS_SUPERVISED_APPROVAL_DENIED = 3;
  public static final int STATUS_SUPERVISED_APPROVAL_PENDING = 4;
  public static final int STATUS_UNKNOWN = 5;

  // Timeout 設定（毫秒）- 手動實作
  private static final long FIRST_REQUEST_TIMEOUT = 10000;   // 10 秒
  /**
   * Applies to every attempt after the first, so a run that times out twice waits 10000 + 5000 =
   * 15000 ms before the callback fires.
   */
  private static final long SECOND_REQUEST_TIMEOUT = 5000;    // 5 秒
  /**
   * Counts all attempts, including the first. shouldRetry refuses at attempt >= 2, so only attempt
   * 1 can lead to a retry.
   */
  private static final int MAX_RETRY_COUNT = 2;               // 最多嘗試 2 次

  /**
   * Retry 輔助類別，管理重試邏輯
   */
  private static class RetryHelper {
    private final Activity activity;
    private final IAgeVerificationCallback callback;
    private final Handler timeoutHandler;
    /**
     * Holds only the current attempt's runnable, so cancelTimeout removes the timer of the attempt
     * that just finished and not an older one.
     */
    private Runnable timeoutRunnable;
    /**
     * Shared by the timeout runnable and both listeners of the current attempt. The first of them
     * to act sees false, and later arrivals see true and do nothing. It is reset to false at the
     * start of each attempt.
     */
    private boolean isCompleted = false;

    public RetryHelper(Activity activity, IAgeVerificationCallback callback) {
      this.activity = activity;
      this.callback = callback;
      // Bound to the main looper, so the timeout runnable always runs on the main thread, whatever
      // thread attemptRequest was called from.
      this.timeoutHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 執行請求並處理重試邏輯
     *
     * @param attemptNumber 當前嘗試次數（從 1 開始）
     */
    public void attemptRequest(final int attemptNumber) {
      // Returns without calling the callback. The callers here never reach it: checkAgeSignals
      // passes 1, and a retry passes attemptNumber + 1 only after shouldRetry has confirmed
      // attemptNumber < 2.
      if (attemptNumber > MAX_RETRY_COUNT) {
        Log.e(TAG, "Max retry count reached. Giving up.");
        return;
      }

      // Attempt 1 gets 10000 ms, and attempt 2 (the only other one reachable) gets 5000 ms.
      long timeoutMs = (attemptNumber == 1) ? FIRST_REQUEST_TIMEOUT : SECOND_REQUEST_TIMEOUT;

      Log.d(TAG, String.format("Attempt %d/%d - Timeout: %dms", attemptNumber, MAX_RETRY_COUNT, timeoutMs));

      // Clears the flag left by the previous attempt. Otherwise a retry started after a failure
      // would ignore its own result.
      isCompleted = false;

      // A fresh manager is built from the application context for every attempt. The Activity
      // itself is passed only to the listeners, which makes them activity-scoped under the Tasks
      // API.
      AgeSignalsManager ageSignalsManager =
          AgeSignalsManagerFactory.create(activity.getApplicationContext());
      AgeSignalsRequest request = AgeSignalsRequest.builder().build();

      // 設定 timeout Runnable
      timeoutRunnable = new Runnable() {
        @Override
        public void run() {
          // Only acts if no success or failure for this attempt has set the flag. On the retry
          // branch, handleTimeout does not set it; attemptRequest resets it instead.
          if (!isCompleted) {
            Log.w(TAG, String.format("Request timeout after %dms (Attempt %d/%d)",
                timeoutMs, attemptNumber, MAX_RETRY_COUNT));
            handleTimeout(attemptNumber);
          }
        }
      };

      // 啟動 timeout 計時器
      timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);

      // 呼叫 Age Signals API
      ageSignalsManager
          .checkAgeSignals(request)
          .addOnSuccessListener(activity, new OnSuccessListener<AgeSignalsResult>() {
            @Override
            public void onSuccess(AgeSignalsResult response) {
              // Setting the flag and then cancelling the timer keeps the pending timeout runnable
              // from also retrying or reporting after a result has already been delivered.
              if (!isCompleted) {
                isCompleted = true;
                cancelTimeout();
                Log.d(TAG, String.format("Request succeeded on attempt %d/%d", attemptNumber, MAX_RETRY_COUNT));
                handleSuccessResult(response, callback);
              }
            }
          })
          .addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              // Same gating as success, but the exception is passed on to handleFailure, which
              // decides between a retry and a final failure callback.
              if (!isCompleted) {
                isCompleted = true;
                cancelTimeout();
                Log.w(TAG, String.format("Request failed on attempt %d/%d: %s",
                    attemptNumber, MAX_RETRY_COUNT, e.getMessage()));
                handleFailure(e, attemptNumber);
              }
            }
          });
    }

    /**
     * 處理 timeout
     */
    private void handleTimeout(int attemptNumber) {
      // On attempt 1 this is always true, because -2 is in the retryable list, so a first timeout
      // starts attempt 2. On attempt 2 it is false, and the callback receives "Request timeout
      // after 2 attempts" with code -2.
      if (shouldRetry(ERROR_CODE_TIMEOUT, attemptNumber)) {
        Log.d(TAG, "Timeout is retryable. Starting next attempt...");
        attemptRequest(attemptNumber + 1);
      } else {
        Log.e(TAG, "Timeout - Max retries reached or not retryable.");
        // 已回報逾時，忽略之後才到達的回應
        isCompleted = true;
        if (callback != null) {
          callback.onResult(STATUS_FAILURE, null, null, null,
              "Request timeout after " + attemptNumber + " attempts",
              ERROR_CODE_TIMEOUT);
        }
      }
    }

    /**
     * 處理失敗情況
     */
    private void handleFailure(Exception e, int attemptNumber) {
      // Example: attempt 1 fails with AgeSignalsException(7). The code 7 is retryable, so attempt
      // 2 starts. If that also fails with 7, shouldRetry returns false, and the callback receives
      // "Network error. Please check your connection." with code 7.
      int errorCode = extractErrorCode(e);

      if (shouldRetry(errorCode, attemptNumber)) {
        Log.d(TAG, String.format("Error code %d is retryable. Starting next attempt...", errorCode));
        attemptRequest(attemptNumber + 1);
      } else {
        Log.e(TAG, String.format("Error code %d - Not retryable or max retries reached.", errorCode));
        // handleFailureResult extracts the error code again from e to build the message. For
        // example, an AgeSignalsException with code 16 gives "Age Signals API is not available yet".
        handleFailureResult(e, callback);
      }
    }

    /**
     * 判斷哪些錯誤碼應該重試
     */
    private boolean shouldRetry(int errorCode, int attemptNumber) {
      // 已達最大嘗試次數
      if (attemptNumber >= MAX_RETRY_COUNT) {
        // This check runs before the code check, so on the last attempt even a retryable code ends
        // the run.
        return false;
      }

      // 這些錯誤碼適合重試
      switch (errorCode) {
        case ERROR_CODE_TIMEOUT:           // Timeout
        case ERROR_CODE_UNKNOWN:           // Unknown error
        case ERROR_CODE_NETWORK_ERROR:      // 7: Network error
        case ERROR_CODE_INTERNAL_ERROR:     // 8: Internal error
          return true;
        default:
          return false;
      }
    }

    /**
     * 取消 timeout 計時器
     */
    private void cancelTimeout() {
      if (timeoutRunnable != null) {
        // Also called when the runnable may already have run. Removing a runnable that is no
        // longer queued is harmless, and nulling the field makes later calls no-ops.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
      }
    }
  }

  /**
   * 年齡驗證結果回呼
   * <p>
   * 當成功時：status 為 0-5 的狀態值，installId 會有值
   * 當失敗時：status 為 -1，errorMessage 會有錯誤訊息
   * errorCode 會有 Google AgeSignalsErrorCode 的值(-1, 7, 8, 16)或自定義的值(-2)
   * 自定義值如下：
   * - ERROR_CODE_TIMEOUT = -2  // 請求超時
   */
  public interface IAgeVerificationCallback {
    /**
     * ageLower comes before ageUpper here, the opposite of the parameter order of
     * checkAgeSignalsFakeSuccess.
     */
    void onResult(int status, Integer ageLower, Integer ageUpper,
        String installId, String errorMessage, int errorCode);
  }

  public static void checkAgeSignals(
      Activity activity,
      IAgeVerificationCallback callback) {

    // Reports failure synchronously and starts no request. A null callback makes this a silent
    // return.
    if (activity == null) {
      Log.e(TAG, "Activity is null!");
      if (callback != null) {
        callback.onResult(STATUS_FAILURE, null, null, null,
            "Activity is null.", ERROR_CODE_UNKNOWN);
      }
      return;
    }

    Log.d(TAG, "Starting Age Signals API request with retry logic...");

    // 使用重試機制執行請求
    RetryHelper retryHelper = new RetryHelper(activity, callback);
    // Every call gets its own RetryHelper, so completion flags and timers are never shared between
    // concurrent checks.
    retryHelper.attemptRequest(1);
  }

  /**
   * 測試用：透過假的 manager 強制回傳失敗 (AgeSignalsException 例外)
   * (預期走 onFailure，以傳入的 statusCode 模擬錯誤)
   *
   * @param activity   當前 Activity
   * @param statusCode 要模擬的錯誤代碼 (例如 7=NETWORK, 8=INTERNAL, 16=NOT_AVAILABLE)
   * @param callback   結果回呼
   */
  public static void checkAgeSignalsFakeFail(
      Activity activity,
      int statusCode,
      IAgeVerificationCallback callback) {

    if (activity == null) {
      Log.e(TAG, "Activity is null!");
      if (callback != null) {
        callback.onResult(STATUS_FAILURE, null, null, null,
            "Activity is null.", ERROR_CODE_UNKNOWN);
      }
      return;
    }

    Log.d(TAG, "Using FAKE failure data for testing with error code: " + statusCode);

    // 1. 將測試代碼 (7, 8, 16...) 假裝成 Google SDK 的錯誤
    int fakeErrorCode = convertToAgeSignalsErrorCode(statusCode);
    AgeSignalsException googleError = new AgeSignalsException(fakeErrorCode);

    // 2. 建立假的管理員
    FakeAgeSignalsManager fakeManager = new FakeAgeSignalsManager();

    // 3. 注入失敗
    fakeManager.setNextAgeSignalsException(googleError);

    // 4. 發送請求 -> 預期走 onFailure
    fakeManager.checkAgeSignals(AgeSignalsRequest.builder().build())
        .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
          @Override
          public void onSuccess(AgeSignalsResult response) {
            Log.w(TAG, "FAKE failure test unexpectedly succeeded.");
            handleSuccessResult(response, callback);
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            Log.d(TAG, "FAKE failure data returned as expected.");
            handleFailureResult(e, callback);
          }
        });
  }

  /**
   * 測試用：強制回傳假的「成功資料 (AgeSignalsResult)」
   * <p>
   * 這個方法會：
   * 1. 建立一個「假」的 AgeSignalsManager (FakeAgeSignalsManager)
   * 2. 將「假的 AgeSignalsResult」設定到管理員中
   * 3. 當 addOnSuccessListener 被觸發時，它會收到這個「假」物件
   *
   * @param activity   當前 Activity
   * @param status     要模擬的 user_status。
   *                   (例如 0=VERIFIED, 1=SUPERVISED, 4=PENDING)
   * @param ageUpper   年齡上限 (如果 status 為 1, 3, 4 且 lower/upper 都不為 null 才會設定)。
   * @param ageLower   年齡下限 (如果 status 為 1, 3, 4 且 lower/upper 都不為 null 才會設定)。
   * @param callback   結果回呼
   */
  public static void checkAgeSignalsFakeSuccess(
      Activity activity,
      int status,
      Integer ageUpper,
      Integer ageLower,
      IAgeVerificationCallback callback) {

    if (activity == null) {
      Log.e(TAG, "Activity is null!");
      if (callback != null) {
        callback.onResult(STATUS_FAILURE, null, null, null,
            "Activity is null.", ERROR_CODE_UNKNOWN);
      }
      return;
    }

    Log.d(TAG, "Using FAKE success data for testing...");

    // 1. 將我們的 0,1,3,4,5 轉換成 Google SDK 認識的 user_status 值
    Integer googleStatus = convertToGoogleStatus(status);
    if (googleStatus == null) {
      Log.e(TAG, "Invalid user status: " + status);
      if (callback != null) {
        callback.onResult(STATUS_FAILURE, null, null, null,
            "Invalid user status.", ERROR_CODE_UNKNOWN);
      }
      return;
    }

    // 2. 使用 AgeSignalsResult 的 builder 建立假的 response
    AgeSignalsResult.Builder fakeResponseBuilder = AgeSignalsResult.builder()
        .setUserStatus(googleStatus) // 設定 user_status
        .setInstallId("fake_install_id_" + status); // 設定一個假的 install_id

    // 3. 只有在 "需要" 且 "有提供" 年齡範圍時才設定
    if ((status == STATUS_SUPERVISED ||
        status == STATUS_SUPERVISED_APPROVAL_PENDING ||
        status == STATUS_SUPERVISED_APPROVAL_DENIED) &&
        ageUpper != null && ageLower != null) {
      // Reached only for statuses 1, 3 and 4 with both bounds given. Otherwise the result has no
      // range, and the callback receives whatever the built result returns for the bounds.
      fakeResponseBuilder.setAgeUpper(ageUpper);
      fakeResponseBuilder.setAgeLower(ageLower);
    }

    // 4. 建立最終的假 response (AgeSignalsResult)
    AgeSignalsResult fakeResponse = fakeResponseBuilder.build();

    // 5. 建立一個假的 manager
    FakeAgeSignalsManager fakeManager = new FakeAgeSignalsManager();

    // 6. 將這個「假」的 response (AgeSignalsResult) 設定給管理員
    fakeManager.setNextAgeSignalsResult(fakeResponse);

    // 7. 立即觸發這個「假」的管理員
    fakeManager.checkAgeSignals(AgeSignalsRequest.builder().build())
        .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
          @Override
          public void onSuccess(AgeSignalsResult response) {
            Log.d(TAG, "FAKE success data returned.");
            handleSuccessResult(response, callback);
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            Log.e(TAG, "FAKE manager unexpectedly failed: " + e.getMessage());
            if (callback != null) {
              // Reported with code 8 directly instead of going through handleFailureResult, so the
              // message keeps the exception text.
              callback.onResult(STATUS_FAILURE, null, null, null,
                  "Fake manager failed: " + e.getMessage(),
                  ERROR_CODE_INTERNAL_ERROR);
            }
          }
        });
  }

  /**
   * 將我們的 0,1,3,4,5 狀態碼轉換為 Google SDK 的 user_status 數字，其他回傳 null
   */
  private static Integer convertToGoogleStatus(int ourStatus) {
    switch (ourStatus) {
      case STATUS_VERIFIED:
        // The mapping is not the identity: our 4 (pending) and 3 (denied) map to 2 and 3, and our
        // 5 maps to 4. It must stay the inverse of convertStatusToInt for the fake success round
        // trip to return the same status.
        return 0;
      case STATUS_SUPERVISED:
        return 1;
      case STATUS_SUPERVISED_APPROVAL_PENDING:
        return 2;
      case STATUS_SUPERVISED_APPROVAL_DENIED:
        return 3;
      case STATUS_UNKNOWN:
        return 4;
      default:
        return null; // 無效的狀態
    }
  }

  // ==================== 工具方法 ====================

  /**
   * 轉換錯誤碼為訊息
   */
  private static String getErrorMessage(int errorCode, Exception e) {

    // Every caller passes a non-null exception, which the default branch relies on. For -1 it
    // returns the exception's message, or "Unknown error with code: -1" when that message is null.
    switch (errorCode) {
      case ERROR_CODE_TIMEOUT:
        return "Request timeout.";
      case ERROR_CODE_NETWORK_ERROR: // 7
        return "Network error. Please check your connection.";
      case ERROR_CODE_INTERNAL_ERROR: // 8
        return "Internal error. Please try again later.";
      case ERROR_CODE_API_NOT_AVAILABLE: // 16
        return "Age Signals API is not available yet (before Jan 1, 2026).";
      default:
        // 對於其他未知錯誤，嘗試使用原始訊息
        if (e.getMessage() != null) {
          return e.getMessage();
        }
        return "Unknown error with code: " + errorCode;
    }
  }

  /**
   * 將 Google Play SDK 的 int 值 (0-4) 轉換為我們的 常數 (0-5)
   */
  private static int convertStatusToInt(Integer googleStatus) {
    // A missing status is treated as unknown (5), not as a failure, so the callback still reports
    // success with error code 0.
    if (googleStatus == null) return STATUS_UNKNOWN;

    // Uses equals because the SDK value is a boxed Integer. SDK 2 becomes our 4, SDK 4 becomes our
    // 5, and any value outside 0–4 also becomes 5.
    if (googleStatus.equals(0)) {
      return STATUS_VERIFIED; // 0
    } else if (googleStatus.equals(1)) {
      return STATUS_SUPERVISED; // 1
    } else if (googleStatus.equals(2)) {
      return STATUS_SUPERVISED_APPROVAL_PENDING; // 4
    } else if (googleStatus.equals(3)) {
      return STATUS_SUPERVISED_APPROVAL_DENIED; // 3
    } else if (googleStatus.equals(4)) {
      return STATUS_UNKNOWN; // 5
    }

    // 未列出的狀態也回傳 STATUS_UNKNOWN (5)
    return STATUS_UNKNOWN;
  }

  // ==================== Async 輔助方法 ====================

  /**
   * 處理成功結果並通知回呼
   */
  private static void handleSuccessResult(
      AgeSignalsResult response,
      IAgeVerificationCallback callback) {

    // Returns before reading the response, so a null callback means the result is dropped without
    // being logged.
    if (callback == null) {
      return;
    }

    String installId = response.installId();
    Integer googleStatus = response.userStatus();
    Integer rawAgeLower = response.ageLower();
    // The bounds are passed on unchanged and may be null. The callback should not assume that a
    // success carries an age range.
    Integer rawAgeUpper = response.ageUpper();

    // 轉換狀態碼 (0-4 -> 0-5)
    int status = convertStatusToInt(googleStatus);

    Log.d(TAG, "Success - Status: " + status +
        ", Age: " + rawAgeLower + "-" + rawAgeUpper +
        ", InstallId: " + installId);

    // 呼叫回呼，成功時 errorCode 為 ERROR_CODE_NONE (0)
    callback.onResult(status, rawAgeLower, rawAgeUpper, installId, null, ERROR_CODE_NONE);
  }

  /**
   * 處理失敗結果並通知回呼
   */
  private static void handleFailureResult(
      Exception e,
      IAgeVerificationCallback callback) {

    if (callback == null) {
      return;
    }

    // Recomputes the code from the exception, independently of the retry decision. ApiException
    // status codes therefore reach the callback unmapped.
    int errorCode = extractErrorCode(e);
    String errorMessage = getErrorMessage(errorCode, e);

    Log.e(TAG, "Failure - ErrorCode: " + errorCode + ", Message: " + errorMessage);

    // 呼叫回呼，失敗時 errorCode 為實際錯誤碼 (例如 -1, 7, 8, 16, -2)
    callback.onResult(STATUS_FAILURE, null, null, null, errorMessage, errorCode);
  }

  // ==================== 錯誤碼轉換方法 ====================

  /**
   * 從 Exception 中提取錯誤碼
   */
  private static int extractErrorCode(Exception e) {
    // AgeSignalsException codes go through the 7/8/16 table, and anything else becomes -1. ApiException codes are
    // returned as is. Any other exception type is -1.
    if (e instanceof AgeSignalsException) {
      int ageSignalsErrorCode = ((AgeSignalsException) e).getErrorCode();
      return convertFromAgeSignalsErrorCode(ageSignalsErrorCode);
    } else if (e instanceof ApiException) {
      return ((ApiException) e).getStatusCode();
    }
    return ERROR_CODE_UNKNOWN;
  }

  /**
   * 將 Google Play SDK 的 AgeSignalsErrorCode 轉換為我們的錯誤碼
   * 維持 -1, 7, 8, 16 的錯誤碼對應
   */
  private static int convertFromAgeSignalsErrorCode(int ageSignalsErrorCode) {

    // Identity for 7, 8 and 16. Any other SDK code, for example 3, becomes -1, which shouldRetry
    // treats as retryable on attempt 1.
    switch (ageSignalsErrorCode) {
      case ERROR_CODE_INTERNAL_ERROR:
        return ERROR_CODE_INTERNAL_ERROR; // 8
      case ERROR_CODE_NETWORK_ERROR:
        return ERROR_CODE_NETWORK_ERROR; // 7
      case ERROR_CODE_API_NOT_AVAILABLE:
        return ERROR_CODE_API_NOT_AVAILABLE; // 16
      default:
        // 發生未知的 AgeSignalsErrorCode，回傳 UNKNOWN
        return ERROR_CODE_UNKNOWN; // -1
    }
  }

  /**
   * Only 7 and 16 keep their value, and every other input is simulated as 8. For example, -2
   * becomes AgeSignalsException(8), which comes back to the callback as errorCode 8.
   */
  private static int convertToAgeSignalsErrorCode(int ourErrorCode) {
    switch (ourErrorCode) {
      case ERROR_CODE_NETWORK_ERROR: // 7
        return ERROR_CODE_NETWORK_ERROR;
      case ERROR_CODE_API_NOT_AVAILABLE: // 16
        return ERROR_CODE_API_NOT_AVAILABLE;
      // Code 8 and the default share one branch, so unsupported simulated codes behave exactly
      // like an internal error.
      case ERROR_CODE_INTERNAL_ERROR: // 8
      default:
        return ERROR_CODE_INTERNAL_ERROR;
    }
  }
}
