package com.syleren.a2.watersort.device;

final class ReserveFriction {
  enum State { INSIDE, BRAKING, RETURNING }
  static final int DEADZONE = 20, HIGH = 250; static final long HOLD_MS = 200;
  static final long MAX_SAMPLE_GAP_MS = 150; private static final long LOOKAHEAD_MS = 500;

  private static double anticipate(double position, double axisDelta, long gapMs) {
    // The per-sample change is scaled to a 500 ms horizon. For example, 5 mm over 50 ms becomes 50
    // mm, and the result is clamped to ±100.
    double horizon = axisDelta * LOOKAHEAD_MS / gapMs;
    return position + Math.max(-100, Math.min(100, horizon));
  }
  private State state = State.INSIDE; private int faceX, faceY;
  private long firstEffort = -1, lastEffort = -1;
  private double previousX, previousY, projectedX, projectedY;
  private long positionAt = -1;
  State state() { return state; }
  void resetEffort() { firstEffort = lastEffort = -1; }

  /** Forgets the last position sample so the next one is not extrapolated. */
  void resetPosition() { positionAt = -1; resetEffort(); }

  void reset() { state = State.INSIDE; faceX = faceY = 0; resetPosition(); }

  void update(double x, double y, long clientAt, int forceX, int forceY, long forceAt) {
    // A new sample that closely follows one inside the training area is extrapolated LOOKAHEAD_MS ahead.
    if (clientAt != positionAt) {
      long gap = clientAt - positionAt;
      // A gap that is not positive or exceeds MAX_SAMPLE_GAP_MS uses the raw position.
      boolean continuous = positionAt >= 0 && gap > 0 && gap <= MAX_SAMPLE_GAP_MS
          && DeviceWorkspace.training(previousX, previousY);
      projectedX = continuous ? anticipate(x, x - previousX, gap) : x;
      projectedY = continuous ? anticipate(y, y - previousY, gap) : y;
      positionAt = clientAt;
      previousX = x;
      previousY = y;
    }
    // Inside, and once back in the training area, the faces are judged on the projected position.
    if (state == State.INSIDE) {
      x = projectedX;
      y = projectedY;
    } else if (DeviceWorkspace.training(x, y)) {
      // Returning ends as soon as the raw position is back in the training area.
      if (state == State.RETURNING) { reset(); return; }
      x = projectedX;
      y = projectedY;
    }
    // Each axis gives +1 below its lower bound, -1 above its upper bound and 0 between them. When
    // both are 0 the position is inside.
    int directionX = x < DeviceWorkspace.MIN_X ? 1
        : x > DeviceWorkspace.MAX_X ? -1 : 0;
    int directionY = y < DeviceWorkspace.MIN_Y ? 1
        : y > DeviceWorkspace.MAX_Y ? -1 : 0;
    if (directionX == 0 && directionY == 0) {
      state = State.INSIDE; faceX = faceY = 0; resetEffort(); return;
    }
    if (state == State.INSIDE) { state = State.BRAKING; resetEffort(); }
    if (directionX != faceX || directionY != faceY) {
      faceX = directionX; faceY = directionY; resetEffort();
    }
    // Force samples that are stale or repeated are ignored.
    if (forceAt <= lastEffort) return;
    int effortX = directionX * forceX, effortY = directionY * forceY;
    // This is an effort beyond DEADZONE that opposes the face direction on either axis.
    boolean outwardPush = effortX < -DEADZONE || effortY < -DEADZONE;
    // While braking, a held inward push along the face normal starts the return;
    // while returning, a held outward push brakes again.
    double alignedPush = (effortX + effortY) / Math.hypot(directionX, directionY);
    boolean push = state == State.BRAKING ? !outwardPush && alignedPush > DEADZONE : outwardPush;
    if (!push) { resetEffort(); return; }
    // A gap over MAX_SAMPLE_GAP_MS restarts the hold timer.
    if (firstEffort < 0 || forceAt - lastEffort > MAX_SAMPLE_GAP_MS) firstEffort = forceAt;
    lastEffort = forceAt;
    // After HOLD_MS of continuous push the state toggles and the hold must build up again from
    // zero.
    if (forceAt - firstEffort >= HOLD_MS) {
      state = state == State.BRAKING ? State.RETURNING : State.BRAKING;
      resetEffort();
    }
  }
}
