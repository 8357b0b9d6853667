/*
 * Tracks one observed device command from its write through confirmation, movement, arrival and
 * exit, and reports problems as string codes from tick, where an empty string means nothing to
 * report. A caller calls begin with the request and the last known mode, then written once the
 * write lands, then tick on each position update. retire starts a timed wait for the device to
 * stop, and stopped or disconnected returns the object to idle. tick confirms the command from a
 * mode-1 report, a mode 1 retained from before the attempt, or position evidence alone. It then
 * watches for changed frame parameters, mode loss, arrival, lack of progress and an overall time
 * budget.
 */
package com.syleren.a2.watersort.device;

/** Pure passive-trial state; commands, arrival and motion are observed, never synthesized. */
public final class PassiveMotion {
  public static final String POLICY = "a2-passive-execution/3";
  /**
   * CONFIRM_MS bounds the wait for confirmation after the write, PROGRESS_MS the time allowed
   * without a 1 mm gain, ARRIVAL_GRACE_MS how long "arrived" survives without a fresh inside
   * reading, and STOP_MS the exit wait.
   */
  public static final long CONFIRM_MS = 1_000, PROGRESS_MS = 1_000, ARRIVAL_GRACE_MS = 200, STOP_MS = 3_500;

  public String state = "idle"; public String confirmation = "none";
  public long attemptedAt = -1, writtenAt = -1, confirmedAt = -1, exitAt = -1, exitConfirmedAt = -1;
  /**
   * distanceMm stays NaN until the first tick after the write; executionAt is -1 until progress
   * tracking starts.
   */
  public double distanceMm = Double.NaN; public long motionEvidenceAt = -1; private long executionAt = -1, lastInsideAt = -1;
  private DeviceControl.Request command; private int priorMode; private long priorModeAt;
  private long firstPositionAt = -1, lastPositionAt = -1, progressAt;
  public int motionSamples; public double observedProgressMm; private double lastX, lastY, pathLength, startDistance;
  /**
   * best holds the closest distance to the target since progress tracking started, and timeout
   * holds the budget in milliseconds.
   */
  private double best, timeout; private final boolean fence;

  public PassiveMotion() { this(false); }
  public PassiveMotion(boolean fence) { this.fence = fence; }

  public long timeoutBudgetMs() { return executionAt < 0 ? -1 : Math.round(timeout); }
  public String arrivalRule() { return command != null && command.preciseArrival() ? "a2-mission-center/1" : "a2-slot-dwell/1"; }
  public boolean exiting() { return exitAt >= 0; }

  public void begin(DeviceControl.Request request, long client, int mode, long modeAt) {
    // begin does not clear exitAt, so an exit that is still pending keeps tick in its exit branch
    // until stopped or disconnected clears it.
    command = request; attemptedAt = client; writtenAt = confirmedAt = -1; confirmation = "none"; lastInsideAt = -1;
    priorMode = mode; priorModeAt = modeAt;
    state = "writing"; motionEvidenceAt = -1;
    firstPositionAt = lastPositionAt = executionAt = -1; motionSamples = 0; pathLength = observedProgressMm = 0;
  }
  public void written(long client) { if (command != null) { writtenAt = client; state = "confirming"; } }
  public void retire(long client) {
    if (command == null) return;
    // An exitAt that is already set is kept, so a repeated retire does not extend the STOP_MS
    // wait.
    command = null; if (exitAt < 0) exitAt = client; state = "exiting";
  }
  public void stopped(long client) { if (exitAt >= 0) { exitConfirmedAt = client; exitAt = -1; } command = null; state = "idle"; }
  public void disconnected() { command = null; exitAt = -1; state = "idle"; }
  /** Shifts the progress baseline by the change in target distance caused by a position source switch. */
  void positionSourceChanged(double oldX, double oldY, double newX, double newY) {
    if (command == null) return;
    // The distance jump is added to best so that it does not count as progress. For example, if
    // the old source gave 30 mm and the new one gives 34 mm, best rises by 4.
    if (executionAt >= 0) best += Math.hypot(newX - command.arrivalX(), newY - command.arrivalY())
        - Math.hypot(oldX - command.arrivalX(), oldY - command.arrivalY());
    // Sample history restarts, so position-only evidence must be gathered again from the new
    // source.
    firstPositionAt = lastPositionAt = -1; motionSamples = 0; pathLength = observedProgressMm = 0;
  }

  /**
   * The budget is 15 s plus 1 s per 5 mm. For example, 100 mm gives 100/5*1000 + 15000 = 35000 ms,
   * and the 120000 ms cap applies from 525 mm upward.
   */
  private void progressStart(long client, double distance) { progressAt = executionAt = client; best = distance; timeout = Math.min(120_000, distance / 5 * 1000 + 15_000); }

  public String tick(long client, double x, double y, double speed, int mode, long modeAt, int[] frameParams, long frameAt) {
    // The position is taken as fresh at the moment of this tick.
    return tick(client, x, y, speed, mode, modeAt, frameParams, frameAt, client);
  }
  public String tick(long client, double x, double y, double speed, int mode, long modeAt, int[] frameParams, long frameAt, long eventAt) {
    if (exitAt >= 0) {
      // This code returns on every tick after STOP_MS until stopped or disconnected is called.
      if (client - exitAt >= STOP_MS) { state = "stop-unconfirmed"; return "PASSIVE_STOP_UNCONFIRMED"; }
      return "";
    }
    if (command == null || writtenAt < 0) return "";
    distanceMm = Math.hypot(x - command.arrivalX(), y - command.arrivalY());
    // Frame parameters seen since the attempt must be exactly [0, level, x, y] of the command.
    // Null parameters skip this check.
    if (frameAt >= attemptedAt && frameParams != null && (frameParams.length != 4 || frameParams[0] != 0
        || frameParams[1] != command.level() || frameParams[2] != command.x() || frameParams[3] != command.y())) {
      state = "parameters-mismatch"; return "PASSIVE_PARAMETERS_MISMATCH";
    }
    if (mode != 1 && modeAt > attemptedAt && modeAt <= client) { state = "mode-lost"; return "PASSIVE_MODE_LOST"; }
    // A sample counts only if it is stamped after the write, is not ahead of client, is at most
    // 500 ms old, is newer than the last sample and gives a finite distance.
    if (eventAt >= writtenAt && eventAt <= client && client - eventAt <= 500 && eventAt > lastPositionAt && Double.isFinite(distanceMm)) {
      if (firstPositionAt < 0) { firstPositionAt = eventAt; startDistance = distanceMm; }
      else pathLength += Math.hypot(x - lastX, y - lastY);
      lastPositionAt = eventAt; lastX = x; lastY = y; motionSamples++; observedProgressMm = startDistance - distanceMm;
    }
    if (confirmedAt < 0) {
      boolean notified = mode == 1 && modeAt >= attemptedAt && modeAt <= client;
      // A retained mode means mode 1 was already known at begin and carries the same timestamp, so
      // no newer mode report has arrived.
      boolean retained = mode == 1 && priorMode == 1 && priorModeAt >= 0 && modeAt == priorModeAt && modeAt < attemptedAt;
      if (notified || retained) {
        confirmedAt = client; confirmation = notified ? "mode_notification_and_write" : "retained_mode_and_current_write";
        // If position evidence already started tracking, a later notification only upgrades
        // "moving-unconfirmed" to "moving" and leaves the timers running.
        if (executionAt < 0) { state = "moving"; progressStart(client, distanceMm); }
        else if (state.equals("moving-unconfirmed")) state = "moving";
      } else if (executionAt < 0 && motionSamples >= 3 && lastPositionAt - firstPositionAt >= 150
          && observedProgressMm >= 2 && pathLength > 0 && observedProgressMm / pathLength >= 0.7) {
        // Position-only evidence: at least three samples over 150 ms, 2 mm of progress,
        // and a path that heads mostly straight toward the target.
        motionEvidenceAt = client;
        // For example, 3 mm of progress over a 4 mm path gives a ratio of 0.75 and passes, while 3
        // mm over 5 mm gives 0.6 and fails.
        confirmation = "position_progress_only"; state = "moving-unconfirmed";
        progressStart(client, distanceMm);
      } else if (executionAt < 0 && motionSamples >= 3 && lastPositionAt - firstPositionAt >= 150
          && DeviceControl.arrivalInside(command, x, y, 0, fence) && Double.isFinite(speed) && speed <= 20.0) {
        // Already at the target without a mode notification; the command stays unconfirmed.
        confirmation = "position_at_target_only"; state = "arrived";
        progressStart(client, distanceMm);
      } else if (executionAt < 0) {
        // With no evidence of any kind, the start is reported unconfirmed once 1000 ms have passed
        // since the write.
        if (client - writtenAt >= CONFIRM_MS) {
          state = "unconfirmed"; return "PASSIVE_START_UNCONFIRMED";
        }
        return "";
      }
    }
    // Unlike the earlier mode check, this one places no upper bound on modeAt relative to client.
    if (mode != 1 && modeAt > attemptedAt) { state = "mode-lost"; return "PASSIVE_MODE_LOST"; }
    // Arrival needs the zero-margin inside test and a finite speed of at most 20. It returns
    // before the progress and timeout checks.
    if (DeviceControl.arrivalInside(command, x, y, 0, fence) && Double.isFinite(speed)
        && speed <= 20.0) { state = "arrived"; lastInsideAt = client; return ""; }
    if (state.equals("arrived")) {
      // The device leaves "arrived" after more than 200 ms without an inside reading, or once it
      // is outside the zone widened by 0.008. The progress timers then restart from the current
      // distance.
      if (client - lastInsideAt > ARRIVAL_GRACE_MS
          || !DeviceControl.arrivalInside(command, x, y, 0.008, fence)) {
        state = confirmedAt < 0 ? "moving-unconfirmed" : "moving";
        progressStart(client, distanceMm);
      } else return "";
    }
    // Only a gain of more than 1 mm counts. From a best of 50, a reading of 49.2 does not reset
    // the timer, but 48.9 does.
    if (distanceMm < best - 1.0) { best = distanceMm; progressAt = client; }
    if (client - progressAt >= PROGRESS_MS) { state = "stalled"; return "PASSIVE_NO_PROGRESS"; }
    // The overall budget is measured from when progress tracking started, not from the write.
    if (client - executionAt > timeout) { state = "timeout"; return "PASSIVE_TIMEOUT"; }
    return "";
  }
}
