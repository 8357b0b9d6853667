/*
 * Tracks one release-then-return-home request by its id. beginRelease starts or answers a request,
 * releaseFinished records its result, and beginReturn and navigationFailed move between RELEASED
 * and NAVIGATING. Each call with a stale id or in the wrong stage is refused.
 */
package com.syleren.a2.watersort.device;

/** State machine for releasing and then returning home. */
public final class SiyiHomeExit {
    public static boolean validId(String value) {
        // Accepts 1 to 80 ASCII letters, digits, underscores or hyphens.
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
    }

    public enum Stage { IDLE, RELEASING, RELEASED, FAILED, NAVIGATING }
    public enum ReleaseAction { START, WAIT, REPLAY, BUSY, INVALID }

    private Stage stage = Stage.IDLE;
    private String requestId = "";
    private String outcome = "";
    private boolean alreadyClosed;

    public Stage stage() { return stage; }
    /**
     * Controls are usable only when nothing is in flight or the last release failed.
     */
    public boolean controlsAllowed() { return stage == Stage.IDLE || stage == Stage.FAILED; }
    public String outcome() { return outcome; }
    public boolean alreadyClosed() { return alreadyClosed; }

    /**
     * Repeating the current id gives WAIT while releasing and REPLAY otherwise, even after a
     * failure. A new id gives BUSY while a release is active, released or navigating. From IDLE or
     * FAILED a new id resets the outcome and starts a release.
     */
    public ReleaseAction beginRelease(String id) {
        if (!validId(id)) return ReleaseAction.INVALID;
        if (id.equals(requestId)) {
            if (stage == Stage.RELEASING) return ReleaseAction.WAIT;
            return ReleaseAction.REPLAY;
        }
        if (stage == Stage.RELEASING || stage == Stage.RELEASED || stage == Stage.NAVIGATING)
            return ReleaseAction.BUSY;
        requestId = id; outcome = ""; alreadyClosed = false; stage = Stage.RELEASING;
        return ReleaseAction.START;
    }

    public boolean releaseFinished(String id, boolean closed, String nextOutcome, boolean wasClosed) {
        // Only the pending release's id is accepted, so late or duplicate results are ignored.
        if (stage != Stage.RELEASING || !requestId.equals(id)) return false;
        outcome = nextOutcome; alreadyClosed = wasClosed;
        stage = closed ? Stage.RELEASED : Stage.FAILED; return true;
    }

    public boolean navigating(String id) {
        return stage == Stage.NAVIGATING && requestId.equals(id);
    }

    public boolean beginReturn(String id) {
        if (stage != Stage.RELEASED || !requestId.equals(id)) return false;
        stage = Stage.NAVIGATING; return true;
    }

    public boolean navigationFailed(String id) {
        if (stage != Stage.NAVIGATING || !requestId.equals(id)) return false;
        // A failed navigation goes back to RELEASED, so beginReturn can retry with the same id.
        stage = Stage.RELEASED; return true;
    }
}
